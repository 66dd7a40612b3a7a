/*
 * The single callback through which KeyRepeater hands back a held game action.
 */
package unnamed;

/**
 * KeyRepeater's listener: the game canvas, which takes a held game action again.
 */
public interface GameListener {
    public void handleGameAction(int action);
}
