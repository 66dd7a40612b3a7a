/*
 * Drives BattleCanvas only through BaseCanvas calls after a real login. It reads its engine's
 * private board by reflection to check that garbage rows lift the board, that a 2003 line draws
 * the opponent's board, and that a 2006 loss credits the other seat.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import main.Main;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * BattleCanvas, from another version of the game, driven through the same BaseCanvas calls as the
 * game canvas, with its own engine Tetris.
 */
public class BattleCanvasTest {

    @Test
    public void battleCanvasTakesGarbageBoardsAndLossesThroughBaseCanvasCalls() throws Exception {
        Main app = Phone.start(true);
        Phone.waitFor("the login", () -> GameClient.loggedIn);
        BaseCanvas canvas = new BattleCanvas();
        canvas.attach(app);
        canvas.reset();
        canvas.startLoop();
        // A 2010 with zero counts comes before startRound, which leaves the canvas in state 1.
        canvas.handleMessage(2010, "2010?s=0&w1=0&w2=0");
        canvas.startRound();
        BattleCanvas battle = (BattleCanvas) canvas;
        assertEquals(1, battle.gameState);
        Field engine = BattleCanvas.class.getDeclaredField("gameLogic");
        engine.setAccessible(true);
        byte[][][] board = ((Tetris) engine.get(battle)).board;

        // The piece drops first, and two garbage rows push the bottom row up by two.
        battle.keyPressed(battle.getKeyCode(Canvas.DOWN));
        board[0][20][1] = 5;
        // Two garbage rows lift the cell put at row 20 up to row 18.
        canvas.handleMessage(2002, "2002?n=2");
        assertEquals(5, board[0][18][1]);

        canvas.handleMessage(2003, "2003?p=2&m=z0j0aU00");
        assertEquals(6, board[1][20][1]);
        assertEquals(-1, board[1][19][1]);

        // Seat 2's loss gives seat 1 its first win and state 3.
        canvas.handleMessage(2006, "2006?p=2");
        assertEquals(3, battle.gameState);
        assertEquals(1, battle.winCounts[0]);
        assertTrue(battle.roundWon[0]);
        canvas.stopLoop();
    }
}
