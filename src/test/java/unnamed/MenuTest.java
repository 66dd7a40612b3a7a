/*
 * Drives the game menu of a phone seated at seat 1 against a raw peer in seat 2. The phone and
 * peer are static and shared by every test. Before each test, the phone is seated again if a
 * previous test left the table (dataTable null). Then the test waits until both seats are filled,
 * gameState is 0 and nothing is suspended, so the tests don't depend on their order. Each test
 * opens the menu through Phone.menu, then polls Main.display for the screen that follows and
 * checks what reached the peer.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import main.Main;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The screens around the game, on the phone at seat 1 with a peer at seat 2.
 */
public class MenuTest {
    private static Main app;
    private static Phone.Peer peer;
    private TetrisCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        app = Phone.start(true);
        Phone.waitFor("the login", () -> GameClient.loggedIn);
        // The phone sits down before the peer joins, so the phone gets seat 1 and the peer seat 2,
        // which the expected 1004 lines below rely on.
        Phone.seat(app);
        peer = Phone.peer(0);
    }

    @Before
    public void seated() throws Exception {
        // Null after a test that left the table; seating again restores the shared setup.
        if (GameClient.dataTable == null) {
            game = Phone.seat(app);
        }
        game = (TetrisCanvas) GameFactory.currentGame;
        Phone.waitFor("both players", () -> GameClient.dataTable.isCellFilled(1) && GameClient.dataTable.isCellFilled(2)
                && TetrisCanvas.gameState == 0 && !TetrisCanvas.suspended);
    }

    private static Object current() {
        return Main.display.getCurrent();
    }

    @Test
    public void startWaitsForTheOpponentAndIsRefusedDuringARound() throws Exception {
        game.updateMenu();
        assertEquals(4, Main.menuList.size());
        assertEquals("开始", Main.menuList.getString(0));

        Phone.menu(app, "开始");
        // Right after choosing start, the state is -2: the phone waits for the opponent's ready
        // before the round (state 1) begins.
        assertEquals(-2, TetrisCanvas.gameState);
        Phone.waitFor("the canvas", () -> current() == game);
        peer.send("ready");
        Phone.waitFor("the round", () -> TetrisCanvas.gameState == 1);

        Phone.menu(app, "开始");
        // Choosing start again during a round is refused, so the state stays 1.
        assertEquals(1, TetrisCanvas.gameState);
        leaveDuringTheRound();
    }

    private void leaveDuringTheRound() throws Exception {
        // No, then a time-out, keep the seat; yes leaves the table for the cover.
        Phone.menu(app, "离开游戏");
        Phone.waitFor("the question", () -> current() instanceof Alert);
        app.commandAction(Phone.command(app, "noCommand"), (Alert) current());
        Phone.waitFor("the canvas", () -> current() == game);

        // Shown directly and left unanswered so that the alert times out; the time-out brings back
        // the canvas with the round still running.
        app.showConfirm("确认", "?", "是", "否", "leavegame", false, 1);
        Phone.waitFor("the question", () -> current() instanceof Alert);
        Phone.waitFor("the time-out", () -> current() == game);
        assertEquals(1, TetrisCanvas.gameState);

        Phone.menu(app, "离开游戏");
        Phone.waitFor("the question", () -> current() instanceof Alert);
        app.commandAction(Phone.command(app, "yesCommand"), (Alert) current());
        Phone.waitFor("the cover", () -> current() == app.splash);
        // Leaving empties seat 1 in the table line that the peer receives.
        peer.expect("1004?t=1&1=&2=" + peer.name);
        assertEquals("", Main.statusBar.getText());
    }

    @Test
    public void leavingAfterARoundReturnsToTheCover() throws Exception {
        Phone.menu(app, "离开游戏");
        // With gameState 0 no question is asked, so the exiting text shows at once.
        assertEquals("..正在退出游戏..", Main.statusBar.getText());
        Phone.waitFor("the cover", () -> current() == app.splash);
        assertEquals("", Main.statusBar.getText());
        peer.expect("1004?t=1&1=&2=" + peer.name);
    }

    @Test
    public void thePlayerListShowsBothSeatsOrAnEmptyOne() throws Exception {
        Phone.menu(app, "用户列表");
        Phone.waitFor("the list", () -> current() instanceof List && current() != Main.menuList);
        List players = (List) current();
        assertEquals(2, players.size());
        // The seat 1 row starts with the phone's player name and level, and the peer's row carries
        // an image.
        assertTrue(players.getString(0).startsWith(GameClient.playerName + " 1级"));
        assertTrue(players.getImage(1) != null);

        // Clearing seat 2 in the table data makes showPlayers list it as empty. The name is put
        // back afterwards so that later tests still see both seats.
        GameClient.dataTable.store("2", "");
        app.showPlayers();
        Phone.waitFor("the new list", () -> current() != players);
        assertEquals("空座位", ((List) current()).getString(1));
        GameClient.dataTable.store("2", peer.name);
    }

    @Test
    public void chatSendsPickedEmoticonsAndTypesOutWhatCameIn() throws Exception {
        Phone.menu(app, "聊天");
        Phone.waitFor("the input", () -> current() instanceof TextBox);
        TextBox input = (TextBox) current();
        input.setString("hi");
        app.commandAction(Phone.command(app, "emoticonCommand"), input);
        Phone.waitFor("the emoticons", () -> current() instanceof EmoticonPicker);
        // FIRE picks the highlighted emoticon; back in the text box it is appended as "+:)".
        Phone.press((EmoticonPicker) current(), Canvas.FIRE);
        Phone.waitFor("the input", () -> current() == input);
        assertEquals("hi+:)", input.getString());
        app.commandAction(Phone.command(app, "sendCommand"), input);
        assertEquals("2005?n=" + GameClient.playerName + "&m=hi+:)", peer.expect("2005"));

        peer.send("2005?n=peer&m=ok+:D");
        // An incoming chat line waits in GameClient.messages until chat is opened. Opening chat
        // moves it into the typewriter buffer as "name: text" plus two spaces and empties the
        // queue.
        Phone.waitFor("the line", () -> GameClient.messages.size() == 1);
        Phone.menu(app, "聊天");
        Phone.waitFor("the typewriter", () -> current() instanceof EmoticonPicker);
        assertEquals("peer: ok+:D  ", EmoticonPicker.buffer);
        assertEquals(0, GameClient.messages.size());
    }
}
