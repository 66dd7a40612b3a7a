/*
 * Keeps one socket to the server, turns each incoming line into shared state and callbacks on Main
 * and the game canvas, and writes requests and coded lines back. connect starts a reader thread
 * (run) that opens the connection, logs in, then splits the byte stream on \n and hands each
 * decoded line to handle. When the stream ends or fails, run clears the connection and the login
 * and shows the cover. handle runs on the reader thread, so every callback it makes does too. send
 * is synchronized, so lines written from the UI, timer and reader threads never interleave.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.Main;

/**
 * The program's network client: one socket to the game server (the MIDlet property Game-Server),
 * a reader thread that acts on each line, and writes of whole UTF-8 lines, each ending in \n.
 */
public class GameClient implements Runnable {
    /**
     * Tips from the server, each {id, title, text}; null until the server sends them.
     */
    public static Vector pages = null;
    public static int pageIndex = 0;
    /**
     * Built by 1004 lines and cleared by leaveTable; null means no table has been described yet.
     */
    public static GameScreen dataTable = null;
    /**
     * The table number as text.
     */
    public static String tableNumber = "";
    /**
     * My seat, "1" or "2".
     */
    public static String seat = "";
    public static String playerName = "";
    /**
     * Player name to its profile: 0 name, 1 nick, 2 score, 5 win %, 6 level, 7 status, 11 avatar.
     */
    public static Hashtable userInfo = new Hashtable();
    /**
     * 0 playing, 6 watching.
     */
    public static int gameType = 0;
    /**
     * Chat lines received and not yet read.
     */
    public static Vector messages = new Vector();
    public static boolean loggedIn = false;
    /**
     * True from the start until the program exits.
     */
    public static boolean running = false;
    private static Main app;
    /**
     * Null while no socket is open; connect uses this to choose between a new reader thread and a
     * fresh login.
     */
    private static StreamConnection connection = null;
    private static OutputStream out = null;

    /**
     * Connects and logs in; an open connection only logs in again. The login answer shows the cover.
     */
    public static void connect(Main main) {
        // running is set before the thread starts, so a failed connection still brings the cover
        // back.
        app = main;
        running = true;
        if (connection == null) {
            new Thread(new GameClient()).start();
        } else {
            login();
        }
    }

    private static void login() {
        // Cleared so the tips sent after this login replace the old ones instead of adding to
        // them.
        pages = null;
        request("login", "g=" + GameFactory.currentName(), null);
    }

    public void run() {
        String address = app.getAppProperty("Game-Server");
        try {
            connection = (StreamConnection) Connector.open(address == null ? "socket://localhost:9099" : address);
            out = connection.openOutputStream();
            InputStream in = connection.openInputStream();
            login();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            // Bytes are gathered up to each \n and the whole line is decoded at once, so a
            // multi-byte UTF-8 character is never split.
            for (int b = in.read(); b != -1; b = in.read()) {
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                try {
                    handle(new String(line.toByteArray(), "UTF-8"));
                } catch (RuntimeException e) {
                    // A line the game cannot read is dropped; the connection stays.
                }
                line.reset();
            }
        } catch (Exception e) {
        }
        // Dropped: the cover refuses play until entry 2 has connected again.
        connection = null;
        loggedIn = false;
        pages = null;
        // close() sets running false first, so an exit ends here without showing the cover.
        if (running) {
            app.splash.showCover();
        }
    }

    /**
     * Does what one line from the server says.
     */
    static void handle(String line) {
        // The code is the text before '?', or the whole line when there is none; "1001?n=x" gives
        // 1001. A line that is not a number throws, and run drops it.
        int q = line.indexOf('?');
        int code = Integer.parseInt(q == -1 ? line : line.substring(0, q));
        BaseCanvas game = GameFactory.currentGame;
        switch (code) {
            case 1002:
                if (pages == null) {
                    pages = new Vector();
                }
                pages.addElement(new String[]{QueryParser.getParam(line, "i"), QueryParser.getParam(line, "t"), QueryParser.getParam(line, "x")});
                break;
            case 1001:
                playerName = QueryParser.getParam(line, "n");
                loggedIn = true;
                app.splash.showCover();
                break;
            // Table, seat and mode are set before enterTable, because the canvas reads them; a
            // missing w throws and the line is dropped.
            case 1003:
                tableNumber = QueryParser.getParam(line, "t");
                seat = QueryParser.getParam(line, "s");
                gameType = Integer.parseInt(QueryParser.getParam(line, "w"));
                app.enterTable();
                break;
            case 1004:
                // Only a later 1004 updates the canvas; the first one after seating only builds
                // the screen.
                boolean seated = dataTable != null;
                dataTable = (GameScreen) Screen.create(line, userInfo, dataTable);
                if (seated) {
                    game.update();
                }
                break;
            case 1005:
                // Twelve fields keyed "0" to "11", with a missing one stored as "", so readers
                // never meet null; a later profile for the same name replaces the earlier one.
                String[] profile = new String[12];
                for (int i = 0; i < profile.length; i++) {
                    String value = QueryParser.getParam(line, "" + i);
                    profile[i] = value == null ? "" : value;
                }
                userInfo.put(profile[0], profile);
                break;
            case 2001:
                game.setSeed(Integer.parseInt(QueryParser.getParam(line, "k")));
                game.startRound();
                break;
            case 2005:
                messages.addElement(QueryParser.getParam(line, "n") + ": " + QueryParser.getParam(line, "m"));
                break;
            default:
                // 2002, 2003, 2006, 2010 and 2011 are the game's own.
                game.handleMessage(code, line);
                if (code == 2010) {
                    game.resume(0);
                }
        }
    }

    /**
     * Writes name?text&k=v... as one line; text is a query such as "w=0".
     */
    public static void request(String name, String text, Hashtable params) {
        // request("join", "w=0", null) writes join?w=0 and request("ready", null, null) writes
        // ready. Params follow in the Hashtable's own order, each after '?' or '&'.
        StringBuffer line = new StringBuffer(name);
        char sep = '?';
        if (text != null) {
            line.append(sep).append(text);
            sep = '&';
        }
        if (params != null) {
            for (Enumeration e = params.keys(); e.hasMoreElements(); sep = '&') {
                Object key = e.nextElement();
                line.append(sep).append(key).append('=').append(params.get(key));
            }
        }
        send(line.append('\n').toString(), 9999);
    }

    /**
     * Writes a whole line. The server relays every coded line (2002, 2003, 2005, 2006) to the others
     * at my table, the one target (9999) the game names.
     */
    public static synchronized void send(String line, int target) {
        // Any failure is swallowed, including out still being null before the socket opens: the
        // line is lost and the caller is not told.
        try {
            out.write(line.getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) {
        }
    }

    public static void onRoundStart() {
        request("ready", null, null);
    }

    /**
     * Tells the table that I, my seat, lost the round.
     */
    public static void onRoundEnd() {
        send("2006?p=" + seat + "\n", 9999);
    }

    /**
     * Leaves the table; the game canvas stops. With toCover the cover shows again.
     */
    public static void leaveTable(boolean toCover) {
        // dataTable is cleared so the next table's first 1004 counts as a first one and does not
        // update the canvas.
        request("leave", null, null);
        GameFactory.currentGame.stopLoop();
        dataTable = null;
        if (toCover) {
            app.splash.showCover();
            Main.statusBar.setText("");
        }
    }

    /**
     * Ends the client: running false, socket closed.
     */
    public static void close() {
        running = false;
        loggedIn = false;
        try {
            connection.close();
        } catch (Exception e) {
        }
    }
}
