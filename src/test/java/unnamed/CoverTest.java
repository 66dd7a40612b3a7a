/*
 * Starts the phone without a server and checks that the cover refuses entries 0 and 1, then
 * reconnects through entry 2 to a server and takes a playing seat.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import main.Main;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CoverTest {

    @Test
    public void coverRefusesPlayUntilLoggedInThenSeatsThePlayer() throws Exception {
        Main app = Phone.start(false);
        // No server: the failed connection leaves the cover without tips; entries 0 and 1 are refused.
        assertNull(GameClient.pages);
        // FIRE on entry 0 and then on entry 1 is refused: the menu stays up with the index at 1.
        Phone.press(app.splash, Canvas.FIRE);
        Phone.press(app.splash, Canvas.DOWN);
        Phone.press(app.splash, Canvas.FIRE);
        assertTrue(SplashCanvas.menuShown);
        assertEquals(1, SplashCanvas.menuIndex);

        // Entry 2 connects again, now to a server; its login answer brings the cover back.
        Phone.startServer();
        Phone.press(app.splash, Canvas.DOWN);
        Phone.press(app.splash, Canvas.FIRE);
        Phone.waitFor("the login", () -> GameClient.loggedIn && "cover".equals(Main.screenName));
        // The server's three 1002 lines become three tips.
        assertEquals(3, GameClient.pages.size());

        Phone.press(app.splash, Canvas.FIRE);
        Phone.waitFor("a seat", () -> Main.display.getCurrent() instanceof TetrisCanvas);
        assertEquals("1", GameClient.tableNumber);
        assertEquals("1", GameClient.seat);
        // gameType 0 shows that the FIRE took a playing seat rather than a watching one.
        assertEquals(0, GameClient.gameType);
    }
}
