/*
 * Boots the MIDlet headless inside this JVM and gives the tests ways to drive it. start picks a
 * free port, optionally runs GameServer on that port, and writes a temporary JAD whose Game-Server
 * property points there. It then launches Main under MicroEmulator's Headless and waits for the
 * cover. seat, menu, press and command act on the running app the way keys and commands would,
 * while Peer opens a second socket to the same port to play another seat. Every wait goes through
 * waitFor, which fails after ten seconds.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import main.Main;
import org.microemu.app.Headless;
import server.GameServer;

import static org.junit.Assert.fail;

/**
 * This JVM's phone: main.Main started by MicroEmulator's Headless start on the 128x128 phone, its
 * Game-Server property pointing at a port of this machine, and raw peers for the other seats.
 */
public class Phone {
    public static int port;
    public static GameServer server;

    /** Starts the phone; with withServer the server stand-in listens first, else nothing does. */
    public static Main start(boolean withServer) throws Exception {
        // Binding port 0 lets the system choose a free port. The socket is closed at once so the
        // server can bind that port; without a server, nothing listens there.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        if (withServer) {
            startServer();
        }
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("Game-Server: socket://localhost:" + port + "\n");
        w.close();
        // The app is loaded by the system class loader from the working directory, so the statics
        // the tests read (Main, GameClient, TetrisCanvas) are the running app's own.
        Headless.main(new String[]{"--classpath", new File("").getAbsoluteFile().toURI().toString(),
            "--device", "phone/device.xml", "--propertiesjad", jad.getPath(), "--appclassloader", "system", "main.Main"});
        // Headless.main returns before the app is ready; screenName "cover" shows that the splash
        // is up.
        waitFor("the cover", () -> "cover".equals(Main.screenName));
        return (Main) GameFactory.app;
    }

    public static void startServer() throws Exception {
        server = new GameServer(port);
        new Thread(server).start();
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 s; a condition that throws ends the wait with that
        // exception.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.call()) {
                return;
            }
        }
        fail("waited in vain for " + what);
    }

    /** Presses and releases the key of a game action on a canvas. */
    public static void press(Canvas canvas, int gameAction) {
        // The key code comes from the canvas, so it matches the emulated device's keymap.
        // SplashCanvas gets only a press, while the other two get a press and a release. Any other
        // canvas is cast to EmoticonPicker, so an unexpected type throws ClassCastException.
        int key = canvas.getKeyCode(gameAction);
        if (canvas instanceof SplashCanvas) {
            ((SplashCanvas) canvas).keyPressed(key);
        } else if (canvas instanceof TetrisCanvas) {
            ((TetrisCanvas) canvas).keyPressed(key);
            ((TetrisCanvas) canvas).keyReleased(key);
        } else {
            ((EmoticonPicker) canvas).keyPressed(key);
            ((EmoticonPicker) canvas).keyReleased(key);
        }
    }

    /** From the cover, entry 0: a seat at a table; returns the game canvas. */
    public static TetrisCanvas seat(Main app) throws Exception {
        // Cover entry 0 takes a seat; WatchTest uses entry 1 to watch instead.
        SplashCanvas.menuIndex = 0;
        press(app.splash, Canvas.FIRE);
        waitFor("a seat", () -> Main.display.getCurrent() instanceof TetrisCanvas && GameClient.dataTable != null);
        return (TetrisCanvas) GameFactory.currentGame;
    }

    /** Chooses an entry of the game menu, as the list's select command does. */
    public static void menu(Main app, String entry) throws Exception {
        // Every entry whose text matches gets selected, so with duplicates the last one wins. An
        // unknown entry leaves the earlier selection in place, and the command then acts on that.
        app.openMenu();
        waitFor("the game menu", () -> Main.display.getCurrent() == Main.menuList);
        for (int i = 0; i < Main.menuList.size(); i++) {
            if (Main.menuList.getString(i).equals(entry)) {
                Main.menuList.setSelectedIndex(i, true);
            }
        }
        GameFactory.currentGame.commandAction(List.SELECT_COMMAND, Main.menuList);
    }

    /** Starts a round from the phone's menu (开始) and the peer's ready; returns the seed. */
    public static int startRound(Main app, Peer peer) throws Exception {
        menu(app, "开始");
        peer.send("ready");
        // The 2001 line starts the round, and its k parameter carries the seed.
        int seed = Integer.parseInt(QueryParser.getParam(peer.expect("2001"), "k"));
        waitFor("the round", () -> TetrisCanvas.gameState == 1);
        return seed;
    }

    /** One of Main's own commands, by its field name. */
    public static Command command(Main app, String name) throws Exception {
        // getDeclaredField finds the field whatever its access, and setAccessible allows it to be
        // read.
        Field field = Main.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Command) field.get(app);
    }

    /** Logs in at the phone's server and takes a seat (w=0) or watches (w=1). */
    public static Peer peer(int watch) throws Exception {
        Peer peer = new Peer();
        // Logs in as the phone does: the name comes from the 1001 reply, and the 1003 reply
        // confirms the join.
        peer.send("login?g=Eluosi");
        peer.name = QueryParser.getParam(peer.expect("1001"), "n");
        peer.send("join?w=" + watch);
        peer.expect("1003");
        return peer;
    }

    /** The other end of a seat: a raw socket that speaks the game's lines. */
    public static class Peer {
        /**
         * Field initialisers connect as soon as a Peer is built, so start must already have set
         * port.
         */
        final Socket socket = new Socket("localhost", port);
        final OutputStream out = socket.getOutputStream();
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        public String name;

        Peer() throws Exception {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // A daemon thread queues every incoming line so that expect can wait with a time-out.
            // It ends when the socket closes and never keeps the JVM alive.
            Thread reader = new Thread(() -> {
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        public void send(String line) throws Exception {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** The next line that starts with prefix; the lines before it are dropped. */
        public String expect(String prefix) throws Exception {
            // Lines that don't match are consumed for good. For example, after a ready,
            // expect("2001") skips any 1004 or 1005 lines before it.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if (line != null && line.startsWith(prefix)) {
                    return line;
                }
            }
            fail("the peer got no " + prefix);
            return null;
        }
    }
}
