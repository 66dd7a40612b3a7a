/*
 * Opens help from the cover's fourth entry and drives the picker's typewriter by painting into an
 * off-screen image. It checks that the typewriter stops on a full box, moves a page at a time with
 * DOWN and finishes the text, and that back then returns to the cover.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HelpTest {

    @Test
    public void helpTypesItsTextPageByPageAndBackReturnsToTheCover() throws Exception {
        Main app = Phone.start(false);
        // Three DOWN presses move from entry 0 to entry 3, help.
        for (int i = 0; i < 3; i++) {
            Phone.press(app.splash, Canvas.DOWN);
        }
        Phone.press(app.splash, Canvas.FIRE);
        Phone.waitFor("the help", () -> Main.display.getCurrent() instanceof EmoticonPicker);
        EmoticonPicker picker = (EmoticonPicker) Main.display.getCurrent();
        // A 128 by 128 image gives the picker somewhere to paint without a screen.
        Graphics g = Image.createImage(128, 128).getGraphics();

        // The box fills, and the typewriter waits for DOWN in the middle of the text.
        Phone.waitFor("a full box", () -> {
            picker.paint(g);
            return EmoticonPicker.paused;
        });
        int pageEnd = EmoticonPicker.end;
        assertTrue(pageEnd > 0 && pageEnd < EmoticonPicker.buffer.length());
        assertFalse(EmoticonPicker.finished);

        Phone.press(picker, Canvas.DOWN);
        // DOWN starts the next page where the full one ended.
        assertEquals(pageEnd, EmoticonPicker.start);
        Phone.waitFor("the whole text", () -> {
            picker.paint(g);
            if (EmoticonPicker.paused) {
                Phone.press(picker, Canvas.DOWN);
            }
            return EmoticonPicker.finished;
        });

        // screenName is still "help", so back shows the cover.
        app.commandAction(Phone.command(app, "backCommand"), picker);
        Phone.waitFor("the cover", () -> Main.display.getCurrent() == app.splash);
        assertEquals("cover", Main.screenName);

        // A short text typed while the picker is hidden has run past its end by the first paint.
        picker.startTyping("ab");
        // With a two-character text, more than two characters shown means typing ran past the end;
        // the next paint marks it finished.
        Phone.waitFor("the text typed past its end", () -> EmoticonPicker.charsShown > 2);
        picker.paint(g);
        assertTrue(EmoticonPicker.finished);
    }
}
