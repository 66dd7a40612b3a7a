/*
 * Checks that choosing exit on the cover ends the client and releases the game canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import main.Main;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ExitTest {

    @Test
    public void exitEndsTheClientAndTheGame() throws Exception {
        Main app = Phone.start(true);
        Phone.waitFor("the login", () -> GameClient.loggedIn);
        // The game is created first, so the null check proves it was released.
        GameFactory.getGame();
        // UP from the first entry wraps to the last one, exit.
        Phone.press(app.splash, Canvas.UP);
        Phone.press(app.splash, Canvas.FIRE);
        assertFalse(GameClient.running);
        assertFalse(GameClient.loggedIn);
        assertNull(GameFactory.currentGame);
    }
}
