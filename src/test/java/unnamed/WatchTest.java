/*
 * Runs the phone as a watcher at a table where two raw peers hold both seats, entering through
 * cover entry 1. It checks the watcher's shorter menu, and that key presses and game actions leave
 * seat 0's grid unchanged during a round. It also checks that a 2006 loss line from seat 1 makes
 * seat 2 the winner.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import main.Main;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WatchTest {

    @Test
    public void aWatcherSeesTheRoundButCannotMoveOrStartIt() throws Exception {
        Main app = Phone.start(true);
        Phone.waitFor("the login", () -> GameClient.loggedIn);
        Phone.Peer first = Phone.peer(0);
        Phone.Peer second = Phone.peer(0);
        SplashCanvas.menuIndex = 1;
        Phone.press(app.splash, Canvas.FIRE);
        Phone.waitFor("the table", () -> GameClient.dataTable != null && GameClient.dataTable.isCellFilled(2));
        TetrisCanvas game = (TetrisCanvas) GameFactory.currentGame;
        // 6 is the watcher's game type, matching the w=6 in the server's 1003 reply to a watcher.
        assertEquals(6, GameClient.gameType);

        game.updateMenu();
        assertEquals(3, Main.menuList.size());
        assertEquals("用户列表", Main.menuList.getString(0));

        first.send("ready");
        second.send("ready");
        Phone.waitFor("the round", () -> TetrisCanvas.gameState == 1);
        byte[][] before = copy(BlockBoard.grid[0]);
        Phone.press(game, Canvas.LEFT);
        Phone.press(game, Canvas.DOWN);
        game.handleGameAction(Canvas.RIGHT);
        // Leaves time for any repeat or drop to act before the grids are compared.
        Thread.sleep(600);
        assertArrayEquals(before, copy(BlockBoard.grid[0]));

        // Seat 1 lost: the watcher's result names seat 2 as the winner.
        first.send("2006?p=1");
        Phone.waitFor("the result", () -> TetrisCanvas.gameState == 3);
        // playerWon is indexed from 0, so index 1 is seat 2.
        assertTrue(TetrisCanvas.playerWon[1]);
    }

    private static byte[][] copy(byte[][] grid) {
        byte[][] copy = new byte[grid.length][];
        for (int row = 0; row < grid.length; row++) {
            copy[row] = grid[row].clone();
        }
        return copy;
    }
}
