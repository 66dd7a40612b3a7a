/*
 * Declares an abstract screen that stores its entries in itself as a Hashtable and lists the
 * content and drawing operations subclasses provide. Static fields hold one pending key and index
 * pair shared by every screen, plus shared layout values. create builds a screen through
 * GameFactory when none is passed. It then sets params before calling load, so load can read them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Screen extends Hashtable {
    /**
     * All screens share one pending pair, and setPending replaces it. isPending is true only when
     * both the name and the position match the stored pair.
     */
    public static final void setPending(String pendingKey, int pendingIndex) {
        Screen.key = pendingKey;
        Screen.index = pendingIndex;
    }

    public static final void clearPending() {
        Screen.key = "";
        Screen.index = -1;
    }

    public static final boolean isPending(String name, int position) {
        return Screen.key.equals(name) && Screen.index == position;
    }

    /**
     * Reuses the given screen when it is not null. In both cases params is replaced with data and
     * load runs on source.
     */
    public static final Screen create(String source, Hashtable data, Screen screen) {
        if(screen == null) {
            screen = GameFactory.createScreen(data);
        }

        screen.params = data;
        screen.load(source);
        return screen;
    }

    public static String label = "";
    public static int level = 1;
    public static int rowHeight = 30;
    public static String key = "";
    public static int index = -1;
    public Hashtable params;
    public static int boardRows;
    public static int padding;
    public static int boardCols;
    public static int cols;

    static  {
        Screen.boardRows = 21;
        Screen.padding = 28;
        Screen.boardCols = 10;
        Screen.cols = 10;
    }

    public Screen() {
        super();
    }

    public abstract void start();

    public abstract void stop();

    public abstract void load(String data);

    public abstract void store(String name, String value);

    public abstract int size();

    public abstract boolean isCellFilled(int position);

    public abstract Vector getRowItems(int row);

    public abstract String[] getLines(int row, int width);

    public abstract void drawText(Graphics g, String text, int x, int y, int anchor);

    public abstract void drawLabel(Graphics g, String text, int x, int y, int anchor);

    public abstract int[] getBounds(int x, int y, int width);
}
