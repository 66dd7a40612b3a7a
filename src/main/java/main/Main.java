/*
 * Starts the program once, builds the shared screens, and switches the phone between the cover,
 * help, the game canvas and its menu, the player list, chat and timed questions. startApp connects
 * GameClient, whose reader thread later calls back into enterTable, showHome and the splash, so
 * the splash and the static display must exist before that connect. Every command from the picker,
 * the chat input, the player list and the question alerts comes to commandAction. It tells them
 * apart by object identity and, for back, by screenName and EmoticonPicker.picking.
 */
package main;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.EmoticonPicker;
import unnamed.GameClient;
import unnamed.GameConfig;
import unnamed.GameFactory;
import unnamed.ImageCache;
import unnamed.SplashCanvas;

/**
 * The MIDlet and the program's only start: the loading screen and the cover (SplashCanvas), the
 * game canvas from GameFactory, and the screens around the game.
 */
public class Main extends MIDlet implements CommandListener {
    public static Display display;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * "cover", "help", "gamemenu" or "game".
     */
    public static String screenName = "";
    public static List menuList;
    /**
     * Text that the game canvas draws over itself (drawOverlay) while it is not empty.
     */
    public static StringItem statusBar;
    /**
     * Set by the canvases: 0 player list, 1 chat.
     */
    public static int gameMode;
    public SplashCanvas splash;
    private EmoticonPicker picker;
    private TextBox chatInput;
    /**
     * One pending question at a time: showConfirm sets these and answer reads them, and the tag
     * decides whether a yes leaves the table.
     */
    private Timer confirmTimer;
    private String confirmTag;
    private boolean confirmDefault;
    /**
     * Made anew for each question with its own labels, so commandAction matches them by identity
     * before it checks the fixed commands.
     */
    private Command yesCommand;
    private Command noCommand;
    private final Command backCommand = new Command("返回", Command.BACK, 2);
    private final Command emoticonCommand = new Command("表情", Command.SCREEN, 1);
    private final Command sendCommand = new Command("发送", Command.OK, 1);
    private final Command talkCommand = new Command("发言", Command.SCREEN, 1);
    private static final String HELP = "上键旋转方块，左键右键移动，下键直接落下。#键打开游戏菜单，*键关闭菜单。"
            + "消掉的行会变成对方的垃圾行+:)先放不下方块的一方输掉本局+:D";

    protected void startApp() {
        // Resuming after a pause keeps the running program.
        if (splash != null) {
            return;
        }
        display = Display.getDisplay(this);
        GameFactory.setApp(this);
        GameFactory.select(GameFactory.indexOf("Eluosi"));
        ImageCache.initFrames();
        // The splash must be built before its size is read and before GameClient.connect, because
        // the reader thread calls app.splash.showCover on the login answer or on a dropped
        // connection.
        splash = new SplashCanvas(this);
        screenWidth = splash.getWidth();
        screenHeight = splash.getHeight();
        menuList = new List("游戏菜单", List.IMPLICIT);
        statusBar = new StringItem(null, "");
        picker = new EmoticonPicker(this);
        picker.addCommand(backCommand);
        picker.setCommandListener(this);
        EmoticonPicker.portraitFrame = 0;
        chatInput = new TextBox("聊天", "", 60, TextField.ANY);
        chatInput.addCommand(emoticonCommand);
        chatInput.addCommand(sendCommand);
        chatInput.addCommand(backCommand);
        chatInput.setCommandListener(this);
        splash.showMessage("..正在连接服务器..");
        // No connection is open yet, so this starts the reader thread, which opens the socket and
        // logs in.
        GameClient.connect(this);
        // GameFactory keeps this one canvas while the selected game stays, so enterTable later
        // gets the same instance.
        GameFactory.getGame();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Releasing drops GameFactory.currentGame; closing the client sets running false, which
        // ends KeyRepeater and keeps the stopping reader thread from showing the cover.
        GameFactory.release();
        GameClient.close();
    }

    public void exitGame() {
        // notifyDestroyed does not call destroyApp, so the cleanup runs here first.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Cover entry 0: a seat at a table. The loading screen shows its tips until the seat comes.
     */
    public void joinTable() {
        splash.showMessage("..正在进入游戏..");
        // Sends join?w=0; the seat answer 1003 arrives on the reader thread and calls enterTable.
        // watchTable sends w=1 the same way.
        GameClient.request("join", "w=0", null);
    }

    /**
     * Cover entry 1: watching a table.
     */
    public void watchTable() {
        splash.showMessage("..正在进入游戏..");
        GameClient.request("join", "w=1", null);
    }

    /**
     * Cover entry 2: connects and logs in again; the login answer brings the cover back.
     */
    public void reconnect() {
        splash.showMessage("..正在连接服务器..");
        // With the socket still open this only logs in again; after a drop the connection is null,
        // so a new reader thread opens it.
        GameClient.connect(this);
    }

    public void showHelp() {
        screenName = "help";
        // screenName "help" makes back from the picker return to the cover instead of the game.
        showPicker("游戏帮助", HELP, false);
    }

    /**
     * GameClient's seat answer (1003): the game canvas starts at this table.
     */
    public void enterTable() {
        // Runs on GameClient's reader thread, called from the 1003 answer; the game and board
        // images load before the canvas first shows.
        loadResources(GameConfig.gameImages);
        loadResources(GameConfig.boardImages[0]);
        BaseCanvas game = GameFactory.getGame();
        game.reset();
        game.startLoop();
        game.onShow();
        showHome();
    }

    public void showHome() {
        screenName = "game";
        BaseCanvas game = GameFactory.currentGame;
        game.redrawAll();
        ImageCache.switchScreen(this, game);
    }

    public void openMenu() {
        BaseCanvas game = GameFactory.currentGame;
        game.updateMenu();
        // Menu choices go to the game canvas, not to Main; closing the menu comes back through
        // showHome.
        menuList.setCommandListener(game);
        screenName = "gamemenu";
        display.setCurrent(menuList);
    }

    public void closeMenu() {
        showHome();
    }

    /**
     * The players at this table, one entry a seat.
     */
    public void showPlayers() {
        List players = new List("用户列表", List.IMPLICIT);
        // Two seats a table. A seat shows as empty when dataTable is null, when its table number
        // differs from tableNumber, or when no 1005 profile has come for the seated name.
        for (int seat = 1; seat <= 2; seat++) {
            String[] row = GameClient.dataTable == null ? null : GameClient.dataTable.lookup(Integer.parseInt(GameClient.tableNumber), seat);
            String[] profile = row == null ? null : (String[]) GameClient.userInfo.get(row[0]);
            if (profile == null) {
                players.append("空座位", null);
            } else {
                // Profile fields 1, 6 and 2 give nick, level and score; the avatar index is
                // shifted by one to pick a frame, so avatar 0 shows frame 1.
                players.append(profile[1] + " " + profile[6] + "级 " + profile[2] + "分", ImageCache.frameImage("11", Integer.parseInt(profile[11]) + 1));
            }
        }
        players.addCommand(backCommand);
        players.setCommandListener(this);
        display.setCurrent(players);
    }

    /**
     * The chat input.
     */
    public void showChatInput() {
        display.setCurrent(chatInput);
    }

    /**
     * Types out the unread chat lines, which then count as read; with none the input stays.
     */
    public void showChat() {
        if (GameClient.messages.size() == 0) {
            return;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameClient.messages.size(); i++) {
            text.append(GameClient.messages.elementAt(i)).append("  ");
        }
        GameClient.messages.removeAllElements();
        showPicker("聊天", text.toString(), true);
    }

    /**
     * The picker: the typewriter with its title and text, or with text null the emoticon grid;
     * talk offers 发言 (speak) beside back.
     */
    private void showPicker(String title, String text, boolean talk) {
        loadResources(GameConfig.pickerImages);
        // picking is true only for the emoticon grid; back reads it to return to the chat input
        // rather than to the game.
        EmoticonPicker.picking = text == null;
        EmoticonPicker.title = title;
        if (talk) {
            picker.addCommand(talkCommand);
        } else {
            picker.removeCommand(talkCommand);
        }
        if (text != null) {
            picker.startTyping(text);
        }
        display.setCurrent(picker);
    }

    /**
     * The emoticon picker's choice goes into the chat input at the caret.
     */
    public void insertText(String code) {
        chatInput.insert(code, chatInput.getCaretPosition());
        EmoticonPicker.picking = false;
        display.setCurrent(chatInput);
    }

    /**
     * Asks a yes/no question; when the seconds run out, defaultAnswer is taken.
     */
    public void showConfirm(String title, String text, String yes, String no, String tag, boolean defaultAnswer, int seconds) {
        Alert confirm = new Alert(title, text, null, AlertType.CONFIRMATION);
        confirm.setTimeout(Alert.FOREVER);
        yesCommand = new Command(yes, Command.OK, 1);
        noCommand = new Command(no, Command.CANCEL, 1);
        confirm.addCommand(yesCommand);
        confirm.addCommand(noCommand);
        confirm.setCommandListener(this);
        confirmTag = tag;
        confirmDefault = defaultAnswer;
        confirmTimer = new Timer();
        // Each question gets its own Timer, and answer cancels it, so a command before the timeout
        // stops the default. The delay is in milliseconds as a long: 10 seconds gives 10000. The
        // task runs on the timer's thread.
        confirmTimer.schedule(new TimerTask() {
            public void run() {
                answer(confirmDefault);
            }
        }, seconds * 1000L);
        display.setCurrent(confirm);
    }

    private void answer(boolean yes) {
        confirmTimer.cancel();
        // Only a yes to the tag "leavegame" leaves the table; a no, a timeout with a false
        // default, or any other tag returns to the game.
        if (yes && confirmTag.equals("leavegame")) {
            GameFactory.currentGame.stopLoop();
            // drawOverlay keeps this text over the canvas until leaveTable(true) clears it.
            statusBar.setText("..正在退出游戏..");
            GameClient.leaveTable(true);
        } else {
            showHome();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (d == picker) {
            // Leaving the picker ends its typing thread, which would wait on a full box for ever.
            EmoticonPicker.finished = true;
        }
        if (c == yesCommand || c == noCommand) {
            answer(c == yesCommand);
        } else if (c == emoticonCommand) {
            showPicker("插入表情", null, false);
        } else if (c == sendCommand) {
            // The line reads 2005?n=name&m=text, for example 2005?n=a&m=hi; the box is then
            // emptied for the next message.
            GameClient.send("2005?n=" + GameClient.playerName + "&m=" + chatInput.getString() + "\n", 9999);
            chatInput.setString("");
            showHome();
        } else if (c == talkCommand) {
            showChatInput();
        } else if (c == backCommand) {
            // Back from help goes to the cover, back from the emoticon grid goes to the chat
            // input, and back from the chat text or the player list goes to the game.
            if (screenName.equals("help")) {
                splash.showCover();
            } else if (EmoticonPicker.picking) {
                EmoticonPicker.picking = false;
                showChatInput();
            } else {
                showHome();
            }
        }
    }

    /**
     * Draws the status text, when there is one, in a box in the middle of the canvas.
     */
    public void drawOverlay(int width, int height, Graphics g) {
        String text = statusBar.getText();
        if (text != null && text.length() > 0) {
            BaseCanvas.drawTextBox(g, text, width / 2, height / 2);
        }
    }

    /**
     * True while the game canvas is the current screen.
     */
    public boolean isGameShown() {
        return display.getCurrent() == GameFactory.currentGame;
    }

    public void loadResource(String id) {
        ImageCache.loadImage(id);
    }

    public void unloadResource(String id) {
        ImageCache.unloadImage(id);
    }

    public void clearResources() {
        ImageCache.images.clear();
    }

    public void stopMusic() {
        // This game has no sound.
    }

    private void loadResources(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            loadResource("" + ids[i]);
        }
    }
}
