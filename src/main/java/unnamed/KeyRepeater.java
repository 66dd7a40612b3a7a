/*
 * Runs a polling loop that, while a game action is held, calls the listener with it on every tick
 * once the hold has lasted more than repeatDelay ticks. hold and release come from key events on
 * the UI thread while run() reads the state on its own thread, so both lock the repeater; the
 * listener is called outside the lock.
 */
package unnamed;

/**
 * Repeats a held game action for phones without key repeat events. The canvas starts it once; it
 * ends when GameClient.running goes false.
 */
public class KeyRepeater extends Thread {
    /**
     * Ticks a key is held before its first repeat; one tick is TICK milliseconds.
     */
    public static int repeatDelay = 3;
    private static final int TICK = 80;
    private final GameListener listener;
    private int action = 0;
    private int ticks = 0;

    public KeyRepeater(GameListener listener) {
        this.listener = listener;
    }

    public synchronized void hold(int gameAction) {
        action = gameAction;
        ticks = 0;
    }

    public synchronized void release(int gameAction) {
        if (action == gameAction) {
            action = 0;
        }
    }

    public void run() {
        while (GameClient.running) {
            int repeat;
            synchronized (this) {
                // 0 is no game action: nothing is held.
                repeat = (action != 0 && ++ticks > repeatDelay) ? action : 0;
            }
            if (repeat != 0) {
                listener.handleGameAction(repeat);
            }
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
            }
        }
    }
}
