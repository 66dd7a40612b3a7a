/*
 * Declares the abstract operations a subclass of this full-screen canvas must supply: loop
 * control, state and menu updates, text display, message handling and command callbacks. It also
 * provides two static painting helpers for subclasses. Both helpers draw a gray shadow offset two
 * pixels right and down, then a white face and a black outline on top.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

public abstract class BaseCanvas extends FullCanvas implements CommandListener {

    public abstract void attach(Main mid);

    public abstract boolean isStopped();

    public abstract void reset();

    public abstract void update();

    public abstract void startLoop();

    public abstract void onShow();

    public abstract void updateMenu();

    public abstract void setState(String t);

    public abstract boolean isIdle();

    public abstract void redrawAll();

    public abstract void stopLoop();

    public abstract void requestExit();

    public abstract void resume(int i);

    public abstract void setSeed(int k);

    public abstract void startRound();

    public abstract void showText(String text, boolean showBack);

    public abstract void handleMessage(int type, String text);

    /**
     * Width is the sum of each character's advance in the current font, so the box fits the
     * string. Example: a string 40 wide in a 12-high font at (64, 50) gives a white box at (37,
     * 33) sized 50 by 18, with its shadow at (39, 35) and the text centered on x with its bottom
     * at y.
     */
    public static void drawTextBox(Graphics g, String text, int x, int y) {
        Font f = g.getFont();
        int w = 0;

        int h;
        for(h = 0; h < text.length(); ++h) {
            w += f.charWidth(text.charAt(h));
        }

        h = f.getHeight();
        int hw = w / 2;
        int hh = h / 2;
        g.setColor(150, 150, 150);
        g.fillRect(x - hw - 5, y - h - 3, w + 10, h + 6);
        g.setColor(255, 255, 255);
        g.fillRect(x - hw - 7, y - h - 5, w + 10, h + 6);
        g.setColor(0, 0, 0);
        g.drawRect(x - hw - 7, y - h - 5, w + 10, h + 6);
        g.drawString(text, x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public abstract void commandAction(Command c, Displayable d);

    /**
     * The panel spans nearly the whole area. For 128 by 128, the white panel is 116 by 112 at (4,
     * 6), with 9-pixel rounded corners.
     */
    public static void drawPanel(Graphics g, int w, int h) {
        g.setColor(150, 150, 150);
        g.fillRoundRect(6, 8, w - 12, h - 16, 9, 9);
        g.setColor(255, 255, 255);
        g.fillRoundRect(4, 6, w - 12, h - 16, 9, 9);
        g.setColor(0, 0, 0);
        g.drawRoundRect(4, 6, w - 12, h - 16, 9, 9);
    }

    /**
     * No-op hooks that a subclass may override.
     */
    public void onEnter() {
    }

    public void onExit() {
    }
}
