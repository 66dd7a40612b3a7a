/*
 * Holds one table's two seats as rows of the Screen map, filled from the t, 1 and 2 parameters of
 * a 1004 line. load sets the table number and stores each seat. lookup answers only for the
 * matching table, so a screen for another table reads as empty. The drawing and sizing methods
 * answer with one line for each row.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * The "Table2" screen: one table's seats, read from a 1004 line. Each seat is a row keyed by its
 * number, row[0] the player's name ("" for an empty seat).
 */
public class GameScreen extends Screen {
    public int table = -1;

    public GameScreen(Hashtable data, Main app) {
        params = data;
    }

    /**
     * table stays -1 until load, so every lookup before it returns null; lookup(3, 1) on table 3
     * gives seat 1's row.
     */
    public String[] lookup(int tableNum, int seat) {
        return tableNum == table ? (String[]) get("" + seat) : null;
    }

    public void start() {
        clearPending();
    }

    public void stop() {
        clear();
    }

    public void load(String data) {
        table = Integer.parseInt(QueryParser.getParam(data, "t"));
        store("1", QueryParser.getParam(data, "1"));
        store("2", QueryParser.getParam(data, "2"));
    }

    public void store(String name, String value) {
        // A seat missing from the line is stored as "", so isCellFilled and showPlayers treat it
        // as empty.
        put(name, new String[]{value == null ? "" : value});
    }

    public int size() {
        int n = 0;
        // Counts every key the map holds by walking them; after one load that is at least the two
        // seats.
        for (Enumeration e = keys(); e.hasMoreElements(); e.nextElement()) {
            n++;
        }
        return n;
    }

    public boolean isCellFilled(int position) {
        String[] row = (String[]) get("" + position);
        return row != null && row[0].length() > 0;
    }

    public Vector getRowItems(int row) {
        Vector items = new Vector();
        String[] cells = (String[]) get("" + row);
        for (int i = 0; cells != null && i < cells.length; i++) {
            items.addElement(cells[i]);
        }
        return items;
    }

    public String[] getLines(int row, int width) {
        return (String[]) get("" + row);
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    public void drawLabel(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(label + text, x, y, anchor);
    }

    public int[] getBounds(int x, int y, int width) {
        return new int[]{x, y, width, rowHeight};
    }
}
