/*
 * Checks that GameFactory keeps one game canvas while the selected index stays, and drops it when
 * another index is selected.
 */
package unnamed;

import java.util.Hashtable;

import org.junit.Test;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GameFactoryTest {

    @Test
    public void theOneGameIsKeptWhileItsIndexStaysAndReleasedOnANewOne() throws Exception {
        Phone.start(false);
        BaseCanvas game = GameFactory.getGame();
        assertTrue(game instanceof TetrisCanvas);
        assertTrue(GameFactory.createScreen(new Hashtable()) instanceof GameScreen);

        GameFactory.select(GameFactory.indexOf("Eluosi"));
        assertSame(game, GameFactory.getGame());

        // Selecting index 1 releases the canvas; selecting 0 again builds a new one.
        GameFactory.select(1);
        assertNull(GameFactory.currentGame);
        GameFactory.select(0);
        assertNotSame(game, GameFactory.getGame());
    }
}
