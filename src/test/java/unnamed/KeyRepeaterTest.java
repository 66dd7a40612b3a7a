/*
 * Runs a KeyRepeater thread with a callback that only counts. A short tap fires nothing, a long
 * hold fires repeatedly until it is released, and the thread stops once GameClient.running goes
 * false.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KeyRepeaterTest {
    private int repeats = 0;

    @Test
    public void aHeldActionRepeatsUntilReleasedAndTheThreadEndsWithTheClient() throws Exception {
        // Set before start, because clearing it at the end is what lets the repeater's thread
        // finish, as the join checks.
        GameClient.running = true;
        KeyRepeater repeater = new KeyRepeater(action -> repeats++);
        repeater.start();

        // A tap shorter than the repeat delay does not repeat.
        repeater.hold(Canvas.LEFT);
        Thread.sleep(100);
        repeater.release(Canvas.LEFT);
        Thread.sleep(400);
        assertEquals(0, repeats);

        repeater.hold(Canvas.LEFT);
        Thread.sleep(800);
        repeater.release(Canvas.LEFT);
        int held = repeats;
        // An 800 ms hold must give at least three repeats; no exact count is pinned, because
        // thread timing varies.
        assertTrue(held >= 3);
        Thread.sleep(300);
        assertEquals(held, repeats);

        GameClient.running = false;
        repeater.join(1000);
        assertFalse(repeater.isAlive());
    }
}
