/*
 * Runs the in-game screen of a two-player networked falling-block game. It draws both players'
 * boards from the shared BlockBoard grid, runs a loop thread that drives the local piece, and
 * turns key presses, menu commands and server messages into board moves and state changes. Most
 * state is static and keyed by player index 0 or 1. gameState chooses what paint shows: -1 a
 * please-wait box, -2 a wait-for-opponent box, 0 the player statistics panel, 3 the round result,
 * and other values such as 1 the live boards. Outgoing actions go through sendRequest as numeric
 * codes, run 50 ms later on a Timer, and onAction dispatches the same codes.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import main.Main;

/**
 * Game screen that is also the Runnable for its own loop thread and the listener for server
 * messages and screen changes. attach must run before painting, because paint and commandAction
 * call into the stored app.
 */
public class TetrisCanvas extends BaseCanvas implements Runnable,
        GameListener, ScreenListener {
    /**
     * Set by update and cleared by resume. While set, isFinished is true and isIdle is false
     * whatever gameState holds.
     */
    public static boolean suspended = false;
    /**
     * The thread allowed to run the loop. run compares itself against this field, so replacing it
     * makes any older loop thread exit after its current pass.
     */
    private static Thread gameThread;
    /**
     * Milliseconds one loop tick should last, including the time the tick itself took.
     */
    private static int frameDelay;
    /**
     * The single board shared by the loop thread and the key handlers. Each piece move
     * synchronizes on it so that moves from both threads are never interleaved.
     */
    private static final BlockBoard board;
    public static boolean frozen;
    /**
     * Cache of the cell values last drawn for the left board, indexed [row][column] from 0. A
     * value of -1 means background. paint redraws only the cells whose grid value differs from the
     * cache.
     */
    public static final byte[][] leftCells;
    /**
     * Same cache as leftCells, for the board drawn on the right.
     */
    public static final byte[][] rightCells;
    /**
     * False until paint has drawn the full background. Setting it false forces the next paint to
     * clear the screen and reset both cell caches.
     */
    public static boolean screenDrawn;
    /**
     * Scratch holder for a 4x4 preview grid during paint. It is set to null after each use.
     */
    public static boolean[][] highlightGrid;
    /**
     * Recomputed after each landed piece as linesCleared / 100 + 1, and used to shorten
     * frameDelay.
     */
    public static int speedLevel;
    /**
     * Simulates key repeat for LEFT and RIGHT on devices where hasRepeatEvents() is false.
     */
    private final KeyRepeater keyRepeater;
    /**
     * Which player won the last round, indexed by player index. paint reads it for the result text
     * and for the win marker.
     */
    public static final boolean[] playerWon;
    public static final int[] winCounts;
    /**
     * Per-player piece-drop counts. Only the 2011 message sets them.
     */
    public static final int[] dropCounts;
    /**
     * Per-player cleared-line counts. Only the 2011 message sets them.
     */
    public static final int[] clearCounts;
    /**
     * Maps each row of the menu list to an action code: 0 start, 1 user list, 2 chat, 3 leave.
     * updateMenu fills it, and commandAction reads it by selected index.
     */
    public static final byte[] menuActions;
    public static Main app;
    public static Command backCommand;
    public static Command selectCommand;
    private static boolean exitRequested;
    /**
     * Held for a whole paint and for the whole of restartRound, so a paint never sees a half-reset
     * board or cache.
     */
    public static final Object paintLock;
    /**
     * Source for garbage rows, seeded with the clock. onAction also uses it as the lock that
     * serializes the handling of timer codes.
     */
    public static final Random random;
    /**
     * Lines cleared by the last landed piece. It waits here until timer code 1 sends it and sets
     * it back to 0.
     */
    public static int pendingLines;
    /**
     * Decides whether the local seat's board goes on the left (myIndex) or on the right
     * (opponentIndex).
     */
    public static boolean playerOnLeft;
    public static int myIndex;
    public static int opponentIndex;
    public static int gameState;
    /**
     * Time of the last board-state send. run uses it to space those sends at least 10 seconds
     * apart.
     */
    public static long lastPingTime;
    /**
     * Loop flag. startLoop sets it and stopLoop clears it. isStopped also turns true when it is
     * false, which stops painting and message handling.
     */
    public boolean running;
    public int screenWidth;
    public int screenHeight;
    /**
     * Left edge of the text columns in the player info panel. Avatars are drawn 18 pixels to its
     * left.
     */
    public int leftColumnX;
    public int rightColumnX;

    /**
     * Sets the tick length in milliseconds. run may overwrite it again once a piece lands.
     */
    public void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    /**
     * Reseeds the board's piece sequence and resets its turn counter. Both players can then draw
     * the same pieces if they get the same key.
     */
    public void setSeed(int key) {
        BlockBoard.seed = key;
        BlockBoard.turnCount = 0;
    }

    /**
     * Applies a server-supplied state only while no round is running, that is from states -1, -2,
     * 3 or 0. The string must parse as an integer, or NumberFormatException escapes.
     */
    public void setState(String gameState_) {
        if (gameState == -1 || gameState == -2 || gameState == 3
                || gameState == 0) {
            gameState = Integer.parseInt(gameState_);
        }
    }

    /**
     * When the screen is shown during a wait or on the result screen, it switches to the player
     * info panel (state 0).
     */
    public void onShow() {
        if (gameState == -1 || gameState == -2 || gameState == 3) {
            gameState = 0;
        }
    }

    /**
     * Draws the screen in layers. The first pass after a reset draws the full background and
     * avatars. Each later pass redraws only changed board cells, then scores, previews, the state
     * overlays, a message icon and the app overlay. Any exception aborts the rest of the paint
     * silently.
     */
    public void paint(Graphics g) {
        if (!app.isGameShown()) {
            return;
        }

        // Nothing is drawn once the client is logged out or the loop has been stopped.
        if (isStopped()) {
            return;
        }

        synchronized (paintLock) {
            int i, j;
            String score;
            try {
                // Full redraw. The background is drawn first, then both caches are set to -1 so
                // that every non-empty cell differs and gets redrawn below.
                if (!screenDrawn) {
                    ImageCache.drawSprite(g, 800, -1, 0, 0, Graphics.TOP
                            | Graphics.LEFT);

                    for (i = 0; i < 10; i++) {
                        for (j = 0; j < 20; j++) {
                            leftCells[j][i] = -1;
                            rightCells[j][i] = -1;
                        }
                    }

                    String[] avatarInfo = null;
                    String[] userRecord = null;
                    String[] profile = null;
                    // Avatars come from the table's seat entries 1 and 2: an entry's first field
                    // is a key into userInfo. Index 11 of the profile picks the avatar frame, and
                    // a missing profile falls back to frame 1.
                    avatarInfo = GameClient.dataTable.lookup(
                            Integer.parseInt(GameClient.tableNumber), 0x1);
                    userRecord = GameClient.dataTable.lookup(
                            Integer.parseInt(GameClient.tableNumber), 0x2);

                    if (avatarInfo != null) {
                        profile = (String[]) GameClient.userInfo
                                .get(avatarInfo[0]);
                        if (profile != null) {
                            ImageCache.drawSprite(g, 11,
                                    Integer.parseInt(profile[11]) + 1, 4, 2,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            ImageCache.drawSprite(g, 11, 0 + 1, 4, 2,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (userRecord != null) {
                        profile = (String[]) GameClient.userInfo
                                .get(userRecord[0]);
                        if (profile != null) {
                            ImageCache.drawSprite(g, 11,
                                    Integer.parseInt(profile[11]) + 1, 74,
                                    2, Graphics.TOP | Graphics.LEFT);
                        } else {
                            ImageCache.drawSprite(g, 11, 0 + 1, 74, 2,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                // draw game status
                if (gameState != 0 && gameState != 3 && gameState != -1) {
                    g.setColor(0, 0, 0);

                    // draw board cells that changed since the last paint
                    synchronized (board) {
                        // Grid indexes run from 1, so grid cell (i, j) maps to cache [j-1][i-1].
                        // The left board draws at x = i*5-1, y = j*5+16, and the right board adds
                        // 70 to x. For example, i=1, j=1 lands at (4,21) on the left and (74,21)
                        // on the right.
                        for (i = 1; i <= 10; i++) {
                            for (j = 1; j <= 20; j++) {
                                if (leftCells[j - 1][i - 1] != BlockBoard.grid[myIndex][j][i]) {
                                    // An emptied cell is erased by clipping to its 5x5 square and
                                    // redrawing the full background sprite, so only that patch is
                                    // restored. The clip is then reset to the whole 128x128
                                    // screen.
                                    if (BlockBoard.grid[myIndex][j][i] == -1) {
                                        g.setClip(i * 5 - 1, j * 5 + 16, 5, 5);
                                        ImageCache.drawSprite(g, 800, -1, 0, 0,
                                                Graphics.TOP | Graphics.LEFT);
                                        g.setClip(0, 0, 128, 128);
                                    } else {
                                        // Filled cells use frame value+1 of sprite 809, so a cell
                                        // value of 0 shows frame 1.
                                        ImageCache.drawSprite(g, 809,
                                                1 + BlockBoard.grid[myIndex][j][i],
                                                i * 5 - 1, j * 5 + 16, Graphics.TOP
                                                        | Graphics.LEFT);
                                    }
                                    leftCells[j - 1][i - 1] = BlockBoard.grid[myIndex][j][i];
                                }

                                if (rightCells[j - 1][i - 1] != BlockBoard.grid[opponentIndex][j][i]) {
                                    if (BlockBoard.grid[opponentIndex][j][i] == -1) {
                                        g.setClip(i * 5 + 69, j * 5 + 16, 5, 5);
                                        ImageCache.drawSprite(g, 800, -1, 0, 0,
                                                Graphics.TOP | Graphics.LEFT);
                                        g.setClip(0, 0, 128, 128);
                                    } else {
                                        ImageCache
                                                .drawSprite(
                                                        g,
                                                        809,
                                                        1 + BlockBoard.grid[opponentIndex][j][i],
                                                        i * 5 + 69, j * 5 + 16,
                                                        Graphics.TOP
                                                                | Graphics.LEFT);
                                    }
                                    rightCells[j - 1][i - 1] = BlockBoard.grid[opponentIndex][j][i];
                                }
                            }
                        }
                    }

                    // draw scores for both players
                    score = Integer.toString(winCounts[BlockBoard.currentPlayer]);
                    String opponentScore = Integer
                            .toString(winCounts[BlockBoard.otherPlayer]);
                    if (score != null && !score.equals("")) {
                        for (i = 0; i < score.length(); i++) {
                            ImageCache.drawSprite(g, 819, score.charAt(i)
                                    - 0x30 + 1, 69 - (score.length() - i) * 5,
                                    25, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (opponentScore != null && !opponentScore.equals("")) {
                        for (i = 0; i < opponentScore.length(); i++) {
                            ImageCache
                                    .drawSprite(g, 819, opponentScore
                                            .charAt(i)
                                            - 0x30 + 1, 69
                                            - (opponentScore.length() - i) * 5,
                                            107, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // draw current piece preview
                    highlightGrid = board.getNextCells();
                    g.setClip(29, 2, 17, 17);
                    ImageCache
                            .drawSprite(g, 800, -1, 0, 0, Graphics.TOP
                                    | Graphics.LEFT);
                    g.setClip(0, 0, 128, 128);
                    for (i = 0; i < 4; i++) {
                        for (j = 0; j < 4; j++) {
                            if (highlightGrid[i][j]) {
                                ImageCache.drawSprite(g, 801, -1, i * 4 + 29,
                                        j * 4 + 2, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    highlightGrid = null;

                    // draw opponent piece preview
                    highlightGrid = board.getOpponentNextCells();
                    g.setClip(99, 2, 17, 17);
                    ImageCache
                            .drawSprite(g, 800, -1, 0, 0, Graphics.TOP
                                    | Graphics.LEFT);
                    g.setClip(0, 0, 128, 128);
                    for (i = 0; i < 4; i++) {
                        for (j = 0; j < 4; j++) {
                            if (highlightGrid[i][j]) {
                                ImageCache.drawSprite(g, 801, -1, i * 4 + 99,
                                        j * 4 + 2, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    highlightGrid = null;
                } else if (gameState == -1) {
                    // The text means "please wait".
                    drawTextBox(g, "..请稍候..", Main.screenWidth / 2,
                            Main.screenHeight / 2);
                }

                // draw game result
                if (gameState == 3) {
                    drawPanel(g, Main.screenWidth, Main.screenHeight);
                    String[] heroData = GameClient.dataTable.lookup(
                            Integer.parseInt(GameClient.tableNumber),
                            BlockBoard.currentPlayer + 1);
                    String[] vilData = GameClient.dataTable.lookup(
                            Integer.parseInt(GameClient.tableNumber),
                            BlockBoard.otherPlayer + 1);
                    if (playerWon[BlockBoard.currentPlayer]) {
                        if (GameClient.gameType == 6) {
                            g.drawString(heroData[0] + " 赢了！",
                                    Main.screenWidth / 2,
                                    (Main.screenHeight - 55) / 2 + 16,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawString("恭喜！你赢了！",
                                    Main.screenWidth / 2,
                                    (Main.screenHeight - 55) / 2 + 16,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    } else if (GameClient.gameType == 6) {
                        g.drawString(vilData[0] + " 赢了！", Main.screenWidth / 2,
                                (Main.screenHeight - 55) / 2 + 16, Graphics.TOP
                                        | Graphics.HCENTER);
                    } else {
                        g.drawString("抱歉！你输了！", Main.screenWidth / 2,
                                (Main.screenHeight - 55) / 2 + 16, Graphics.TOP
                                        | Graphics.HCENTER);
                    }
                }

                // draw waiting state
                if (gameState == -2) {
                    // The text means "waiting for the other side to start".
                    drawTextBox(g, "..等待对方开始..", Main.screenWidth / 2,
                            Main.screenHeight / 2);
                }

                // draw player info
                if (gameState == 0) {
                    drawPanel(g, Main.screenWidth, Main.screenHeight);
                    if (winCounts[BlockBoard.currentPlayer]
                            + winCounts[BlockBoard.otherPlayer] != 0) {
                        g.setColor(0xFF, 0, 0);
                        if (playerWon[myIndex]) {
                            g.drawString("胜", leftColumnX - 16, 36, Graphics.TOP
                                    | Graphics.LEFT);
                        } else {
                            g.drawString("胜", leftColumnX - 16, 80, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    }

                    String[] myData = null;
                    String[] vilData = null;
                    if (GameClient.dataTable != null) {
                        myData = GameClient.dataTable.lookup(
                                Integer.parseInt(GameClient.tableNumber),
                                myIndex + 1);
                        vilData = GameClient.dataTable.lookup(
                                Integer.parseInt(GameClient.tableNumber),
                                opponentIndex + 1);
                        // Each seat entry is swapped for the matching userInfo record. If either
                        // lookup is missing, that side shows "unknown" and zero values.
                        myData = myData == null ? null : (String[]) GameClient.userInfo.get(myData[0]);
                        vilData = vilData == null ? null : (String[]) GameClient.userInfo.get(vilData[0]);
                    }

                    g.setColor(0, 0, 0);

                    // A record whose index 7 equals "5" is drawn in grey instead of black.
                    if (myData != null && myData[7].equals("5")) {
                        g.setColor(128, 128, 128);
                    }

                    if (myData != null) {
                        ImageCache.drawSprite(g, 11,
                                Integer.parseInt(myData[11]) + 1,
                                leftColumnX - 2 - 16, 18, Graphics.TOP
                                        | Graphics.LEFT);

                    } else {
                        ImageCache.drawSprite(g, 11, 0 + 1, leftColumnX - 2
                                - 16, 18, Graphics.TOP | Graphics.LEFT);
                    }

                    // Index 1 is shown as the name, 6 with a level suffix, 2 with a points suffix,
                    // and 5 as a win percentage.
                    g.drawString(myData == null ? "未知" : myData[1],
                            leftColumnX, 18, Graphics.TOP | Graphics.LEFT);
                    g.drawString((myData == null ? "0" : myData[6]).concat("级"),
                            leftColumnX, 29, Graphics.TOP | Graphics.LEFT);
                    g.drawString((myData == null ? "0" : myData[2]).concat("分"),
                            rightColumnX, 29, Graphics.TOP | Graphics.LEFT);
                    g.drawString("胜:" + winCounts[myIndex], leftColumnX, 40,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawString("下落:" + dropCounts[myIndex], rightColumnX, 40,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawString("消:" + clearCounts[myIndex], leftColumnX, 51,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawString("胜率："
                            + (myData == null ? "0" : myData[5]
                                    .concat("%")), rightColumnX, 51,
                            Graphics.TOP | Graphics.LEFT);

                    g.setColor(0, 0, 0);

                    if (vilData != null && vilData[7].equals("5")) {
                        g.setColor(128, 128, 128);
                    }

                    if (vilData != null) {
                        ImageCache.drawSprite(g, 11,
                                Integer.parseInt(vilData[11]) + 1,
                                leftColumnX - 2 - 16, 65, Graphics.TOP
                                        | Graphics.LEFT);
                    } else {
                        ImageCache.drawSprite(g, 11, 0 + 1, leftColumnX - 2
                                - 16, 65, Graphics.TOP | Graphics.LEFT);
                    }

                    g.drawString(vilData == null ? "未知" : vilData[1],
                            leftColumnX, 65, Graphics.TOP | Graphics.LEFT);
                    g.drawString((vilData == null ? "0" : vilData[6]).concat("级"),
                            leftColumnX, 76, Graphics.TOP | Graphics.LEFT);
                    g.drawString((vilData == null ? "0" : vilData[2]).concat("分"),
                            rightColumnX, 76, Graphics.TOP | Graphics.LEFT);
                    g.drawString("胜:" + winCounts[opponentIndex], leftColumnX,
                            87, Graphics.TOP | Graphics.LEFT);
                    g.drawString("下落:" + dropCounts[opponentIndex],
                            rightColumnX, 87, Graphics.TOP | Graphics.LEFT);
                    g.drawString("消:" + clearCounts[opponentIndex],
                            leftColumnX, 98, Graphics.TOP | Graphics.LEFT);
                    g.drawString("胜率："
                            + (vilData == null ? "0" : vilData[5]
                                    .concat("%")), rightColumnX, 98,
                            Graphics.TOP | Graphics.LEFT);
                }

                // A small icon in the bottom-left corner shows while any chat messages are queued.
                if (GameClient.messages.size() > 0) {
                    ImageCache.drawSprite(g, 210, -1, 3, Main.screenHeight - 3,
                            Graphics.BOTTOM | Graphics.LEFT);
                }

                app.drawOverlay(screenWidth, screenHeight, g);

                // Marks the background as drawn only after the whole pass succeeded. An exception
                // leaves it false, so the next paint repeats the full redraw.
                if (!screenDrawn) {
                    screenDrawn = true;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Overrides Canvas.keyPressed(). Opens or closes the menu and moves the
     * piece while a round is running.
     *
     * @param keyCode
     */
    protected void keyPressed(int keyCode) {
        // '#' opens the menu. '*' or key code -7 closes it. Both are checked before the game type
        // 6 return, so they work in every mode.
        if (keyCode == Canvas.KEY_POUND) {
            app.openMenu();
        }
        if (keyCode == Canvas.KEY_STAR || keyCode == -7) {
            app.closeMenu();
        }
        // No piece movement in game type 6
        if (GameClient.gameType == 6) {
            return;
        }
        // If game is in progress
        if (gameState == 1) {
            // DOWN drops the piece as far as it can go in one press. UP rotates only when the
            // board allows it.
            // The board lock keeps the game loop from moving or spawning the piece meanwhile.
            synchronized (board) {
                switch (this.getGameAction(keyCode)) {
                // Rotate the piece
                case Canvas.UP :
                    if (board.canRotate()) {
                        board.rotate();
                    }
                    break;

                // If left move is available, move left
                case Canvas.LEFT :
                    if (board.canMove(-1, 0)) {
                        board.movePiece(-1, 0);
                    }
                    break;

                // If right move is available, move right
                case Canvas.RIGHT :
                    if (board.canMove(1, 0)) {
                        board.movePiece(1, 0);
                    }
                    break;

                // If down move is available, drop the piece
                case Canvas.DOWN :
                    // Hard drop: the piece moves one row at a time until it rests. The next loop
                    // tick then finds it unable to move and lands it.
                    while (board.canMove(0, 1)) {
                        board.movePiece(0, 1);
                    }
                    break;
                }
            }

            // The repaint is forced right away so the move shows before the next loop tick.
            repaint();
            serviceRepaints();

            // Without native key repeat, the pressed action is handed to the key repeater, which
            // keeps it until keyReleased.
            if (!hasRepeatEvents()) {
                keyRepeater.hold(this.getGameAction(keyCode));
            }
        }
    }

    /**
     * Overrides Canvas.keyReleased(). Handles the user releasing a button.
     *
     * @param keyCode
     */
    protected void keyReleased(int keyCode) {
        // Releases only what keyPressed handed to the repeater, which happens only on devices
        // without repeat events.
        if (!this.hasRepeatEvents()) {
            keyRepeater.release(this.getGameAction(keyCode));
        }
    }

    /**
     * Overrides Canvas.keyRepeated(). Handles the user holding down a button.
     *
     * @param keyCode
     */
    protected void keyRepeated(int keyCode) {
        // Native repeats go to handleGameAction, so only LEFT and RIGHT repeat. Held UP and DOWN
        // act once per press.
        if (this.hasRepeatEvents()) {
            handleGameAction(this.getGameAction(keyCode));
        }
    }

    /**
     * Create the canvas, its key repeater and the menu commands.
     */

    public TetrisCanvas() {
        // The screen size is fixed at 128x128 here. paint also hard-codes the 128x128 clip and the
        // board offsets.
        super();
        running = false;
        screenWidth = 128;
        screenHeight = 128;
        leftColumnX = 29;
        rightColumnX = 60;
        keyRepeater = new KeyRepeater(this);
        backCommand = new Command("返回", Command.BACK, 2);
        selectCommand = new Command("选定", Command.SCREEN, 1);
    }

    /**
     * Generate random garbage rows of 10 cells each; a row is generated again
     * while all of its cells are filled.
     */
    public byte[] generateBoard(int rows) {
        int i, j;
        boolean requireRegen = true;
        int filledCells = 0;
        byte[] state = new byte[rows * 10];

        for (i = 0; i < rows; i++) {
            requireRegen = true;
            filledCells = 0;

            while (requireRegen) {
                // Generate a random row
                for (j = 0; j < 10; j++) {
                    int cellValue = Math.abs(random.nextInt()) % 12;

                    if (cellValue == 0 || cellValue >= 8) {
                        cellValue = 0;
                    }
                    state[i * 10 + j] = (byte) cellValue;

                    if (cellValue > 0) {
                        filledCells++;
                    }
                }

                // A row with all 10 cells filled is drawn again, so every garbage row keeps at
                // least one gap. The count is reset before each retry so retries don't add up.
                if (filledCells < 10) {
                    requireRegen = false;
                }
                filledCells = 0;
            }
        }

        return state;
    }

    /**
     * Rebuilds the in-game menu from scratch. Game type 6 has no "Start" row, so its three rows
     * map to actions 1 to 3 instead of 0 to 3. Only the first three or four menuActions slots are
     * written; the rest keep older values.
     */
    public void updateMenu() {
        int i;

        i = Main.menuList.size();
        while (i != 0) {
            Main.menuList.delete(0);
            i--;
        }

        if (GameClient.gameType == 6) {
            Main.menuList.insert(0, "用户列表", null);
            Main.menuList.insert(1, "聊天", null);
            Main.menuList.insert(2, "离开游戏", null);
            menuActions[0] = 1;
            menuActions[1] = 2;
            menuActions[2] = 3;
        } else {
            Main.menuList.insert(0, "开始", null);
            Main.menuList.insert(1, "用户列表", null);
            Main.menuList.insert(2, "聊天", null);
            Main.menuList.insert(3, "离开游戏", null);
            menuActions[0] = 0;
            menuActions[1] = 1;
            menuActions[2] = 2;
            menuActions[3] = 3;
        }

        // Each command is removed before it is added, so repeated calls leave one copy of each
        // command on the list.
        Main.menuList.removeCommand(selectCommand);
        Main.menuList.addCommand(selectCommand);
        Main.menuList.removeCommand(backCommand);
        Main.menuList.addCommand(backCommand);
    }

    public void showText(String text, boolean startOnLeft) {
    }

    /**
     * Handles a menu selection only while the screen named "gamemenu" is active. "Leave" is
     * ignored while waiting for data or for the opponent. The Back command forces a full redraw
     * and returns home.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == List.SELECT_COMMAND || c == selectCommand) {
            if (Main.screenName.equals("gamemenu")) {
                int selected = Main.menuList.getSelectedIndex();

                // If quit
                if (menuActions[selected] == 3 && !isWaitingState()) {
                    // Leaving an unfinished game asks for confirmation first
                    if (isFinished() || GameClient.gameType == 6) {
                        // The status text means "leaving the game". Code 4 makes onAction leave
                        // the table, and the loop is stopped at once without waiting for it.
                        Main.statusBar.setText("..正在退出游戏..");

                        sendRequest(4, null);

                        stopLoop();
                    } else {
                        // The dialog warns that leaving an unfinished game costs double points.
                        // Its "leavegame" tag identifies the answer to whatever handles the
                        // confirmation.
                        app
                                .showConfirm(
                                        "确认",
                                        "游戏尚未结束将会被双倍扣分是否强行退出游戏",
                                        "是", "否", "leavegame", false, 10);
                    }
                }

                if (menuActions[selected] == 0) {
                    // Action 0 asks for a round first when isIdle() is true, and then goes home.
                    if (isIdle()) {
                        requestStart();
                    }
                    app.showHome();
                }
                if (menuActions[selected] == 1) {
                    // gameMode is set before each screen switch: 0 for the user list and 1 for
                    // chat.
                    Main.gameMode = 0;
                    app.showPlayers();
                }
                if (menuActions[selected] == 2) {
                    Main.gameMode = 1;
                    app.showChatInput();
                    app.showChat();
                }
            }
        }

        if (c == backCommand) {
            redrawAll();
            app.showHome();
        }

    }

    /**
     * Store the application, reset the board and start the game and key
     * repeater threads.
     *
     * @param app
     */
    public void attach(Main app) {
        // Setting the static field through this means every instance shares one app.
        this.app = app;

        board.startGame();
        setFrameDelay(500);

        // The thread is started here without setting running. run leaves its loop as soon as
        // running is false, so the loop keeps going only once startLoop has set the flag.
        gameThread = new Thread(this);
        gameThread.start();

        // The key repeater runs on its own thread alongside the game loop.
        keyRepeater.start();
    }

    /**
     * Handles movement of a piece.
     *
     * @param key
     *            Game action key to be handled.
     */
    public void handleGameAction(int key) {
        // No piece movement in game type 6
        if (GameClient.gameType == 6) {
            return;
        }

        synchronized (board) {
            switch (key) {
            // If left move is available, move left
            case Canvas.LEFT :
                if (board.canMove(-1, 0)) {
                    board.movePiece(-1, 0);
                }
                break;

            // If right move is available, move right
            case Canvas.RIGHT :
                if (board.canMove(1, 0)) {
                    board.movePiece(1, 0);
                }
                break;
            }
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Restart the current round. Initializes the game board state.
     */

    public void restartRound() {
        // The board reset and cache clear happen inside paintLock so a paint on another thread
        // never sees a half-reset state.
        synchronized (paintLock) {
            // Player indexes are recomputed only when a seat is known. With an empty or null seat,
            // the previous indexes stay.
            if (GameClient.seat != null && !GameClient.seat.equals("")) {
                if (GameClient.gameType == 6) {
                    BlockBoard.currentPlayer = 0;
                } else {
                    // Seat "1" makes the local player index 0, and "2" makes it 1. In game type
                    // 6 the index is always 0.
                    BlockBoard.currentPlayer = Integer
                            .parseInt(GameClient.seat) - 1;
                }

                // With two players, otherPlayer is always the index that is not currentPlayer.
                if (BlockBoard.currentPlayer == 0) {
                    BlockBoard.otherPlayer = 1;
                } else {
                    BlockBoard.otherPlayer = 0;
                }

                // myIndex and opponentIndex pick which grid is drawn on the left and which on the
                // right. Scores and previews in paint use currentPlayer and otherPlayer directly.
                if (playerOnLeft) {
                    myIndex = BlockBoard.currentPlayer;
                    opponentIndex = BlockBoard.otherPlayer;
                } else {
                    myIndex = BlockBoard.otherPlayer;
                    opponentIndex = BlockBoard.currentPlayer;
                }
            }

            // board
            board.startGame();

            // Caches reset to -1 and screenDrawn cleared together, so the next paint draws
            // everything again.
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 20; j++) {
                    leftCells[j][i] = -1;
                    rightCells[j][i] = -1;
                }
            }

            // screen
            screenDrawn = false;

            // others
            setFrameDelay(500);
        }
    }

    public void startLoop() {
        // At most one loop thread is started per stop and start. run() exits once running is
        // false, or once a newer loop has started.
        if (!running) {
            running = true;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Only clears the flag. The loop thread ends after its current tick or sleep, and painting
     * stops at once through isStopped.
     */
    public void stopLoop() {
        running = false;
    }

    /**
     * Shows the please-wait box until the server's reply moves the state on, for example through a
     * 2010 message.
     */
    public void requestInitData() {
        gameState = -1;
        GameClient.request("gameinidata", null, null);
    }

    public boolean isStopped() {
        return !GameClient.loggedIn || !running;
    }

    /**
     * Defers an action code to a fresh Timer 50 ms later, so a network call is not made on the
     * calling thread. lwid becomes the response string that onAction parses. A non-null text goes
     * into the parameter table under "m".
     */
    public void sendRequest(int lwid, String text) {
        Timer timer = new Timer();
        Hashtable v = new Hashtable();
        TimerAction task = null;
        if (text != null) {
            v.put("m", text);
            task = new TimerAction(this, TimerAction.ACTION_CLOSE, lwid + "", v);
        } else {
            task = new TimerAction(this, TimerAction.ACTION_CLOSE, lwid + "", null);
        }
        timer.schedule(task, 50);
    }

    /**
     * Action codes are handled one at a time under the random lock. Code 3 ends the round locally
     * and then asks for end data only if the screen is still live. Code 5 asks for the data
     * without ending the round, which fits a loss reported by message 2006.
     */
    public void onAction(int type, String response, Hashtable params) {
        int act = 0;
        if (type == TimerAction.ACTION_CLOSE) {
            // The response must be an integer action code. 0 sends the board state, 1 flushes
            // pendingLines, 2 and 3 start and end a round, 4 leaves the table, and 5 requests the
            // end-of-game data.
            act = Integer.parseInt(response);
            synchronized (random) {
                if (act == 0) {
                    sendBoardState();
                    lastPingTime = System.currentTimeMillis();
                } else if (act == 1) {
                    if (pendingLines > 0) {
                        sendPendingLines(pendingLines);
                        pendingLines = 0;
                    }
                } else if (act == 2) {
                    GameClient.onRoundStart();
                } else if (act == 3) {
                    GameClient.onRoundEnd();

                    // No end data is requested when onRoundEnd leaves the client logged out or the
                    // loop stopped.
                    if (isStopped()) {
                        return;
                    }

                    GameClient.request("gameenddata", null, null);
                } else if (act == 4) {
                    GameClient.leaveTable(true);
                } else if (act == 5) {
                    GameClient.request("gameenddata", null, null);
                }
            }
        }
    }

    /**
     * The game loop. While a round is running, move the piece down, clear
     * lines, spawn new pieces and detect the end of the round; then redraw and
     * rest for the remaining frame delay.
     */
    public void run() {
        // The loop stops when the client stops, when exitRequested is set, when running is
        // cleared, or when startLoop() has started a newer loop.
        while (GameClient.running && !exitRequested && running && gameThread == Thread.currentThread()) {
            // A tick runs only while a round is playing and pieces are controlled locally, that is
            // outside game type 6. Otherwise the screen is repainted every 500 ms.
            if (gameState == 1 && GameClient.gameType != 6) {
                synchronized (this) {
                    try {
                        long timeSpent = 0;
                        long now = System.currentTimeMillis();

                        synchronized (board) {
                            // Gravity: the piece moves down one row. If it cannot, it lands, and
                            // the branch below either clears lines and spawns a new piece or ends
                            // the round.
                            if (board.canMove(0, 1)) {
                                board.movePiece(0, 1);
                            } else {
                                if (!board.noMoves()) {
                                    // Every landing overwrites pendingLines. Timer code 1 is
                                    // queued only when at least one line cleared.
                                    pendingLines = board.clearFullLines();

                                    if (pendingLines >= 1) {
                                        sendRequest(1, null);
                                    }
                                    board.spawnPiece();

                                    long current = System.currentTimeMillis();
                                    // A board-state send is due once 10 seconds have passed.
                                    // Pushing lastPingTime 20 seconds past now holds off more
                                    // sends; onAction code 0 then replaces it with its own send
                                    // time.
                                    if (current - lastPingTime > 10000) {
                                        sendRequest(0, null);
                                        lastPingTime = current + 20000;
                                    }

                                    // Example: 0 lines give level 1 and 290 ms; 250 lines give
                                    // level 3 and 270 ms. A delay of zero or less means no sleep,
                                    // as the check below shows.
                                    speedLevel = board.getLinesCleared() / 100 + 1;
                                    frameDelay = 300 - (speedLevel * 10);
                                } else {
                                    // No move is left, so the local player has lost. The result
                                    // goes into the shared arrays, and code 3 reports the end of
                                    // the round.
                                    gameState = 3;
                                    playerWon[BlockBoard.currentPlayer] = false;
                                    playerWon[BlockBoard.otherPlayer] = true;

                                    winCounts[BlockBoard.otherPlayer]++;

                                    sendRequest(3, null);
                                }
                            }
                        }

                        repaint();
                        serviceRepaints();
                        System.gc();
                        timeSpent = System.currentTimeMillis() - now;

                        // The tick's own run time is subtracted, so ticks last about frameDelay.
                        // Example: 290 ms delay and 40 ms of work give a 250 ms sleep.
                        if (frameDelay - timeSpent > 0) {
                            Thread.sleep(frameDelay - timeSpent);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                repaint();
                serviceRepaints();
                try {
                    System.gc();
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Send information regarding rows cleared by local player to opponent.
     */

    public void sendPendingLines(int numLines) {
        if (!GameClient.loggedIn) {
            return;
        }

        // This uses code 2002, the same code handleMessage treats as incoming garbage rows.
        GameClient.send("2002?n=" + numLines + "\n", 9999);
    }

    /**
     * Sends this player's seat and encoded board so the other side can mirror it. Nothing is sent
     * when logged out.
     */
    public void sendBoardState() {
        if (!GameClient.loggedIn) {
            return;
        }

        // p carries my seat and m the encoded board, matching the 2003 case in handleMessage.
        String params = "p=" + GameClient.seat + "&m="
                + board.encodeBoard();
        GameClient.send("2003?" + params + "\n", 9999);
        params = null;
    }

    /**
     * Applies server messages with the query-string parameters read by QueryParser. Codes 2002 and
     * 2003 count only during play (state 1). Numeric parameters are parsed with parseInt, so a
     * missing or non-numeric value throws.
     */
    public void handleMessage(int action, String message) {
        if (isStopped()) {
            return;
        }

        int rows = 0;
        switch (action) {
        // Opponent cleared lines: add garbage rows to the board
        case 2002 :
            if (gameState != 1) {
                return;
            }

            // The row count is clamped to 0 to 20, the board height held in leftCells. For
            // example, n=25 adds 20 garbage rows.
            rows = Integer.parseInt(QueryParser.getParam(message, "n"));
            if (rows < 0) {
                rows = 0;
            } else if (rows > leftCells.length) {
                rows = leftCells.length;
            }
            byte[] garbageRows = generateBoard(rows);
            board.addGarbageRows(garbageRows, GameClient.playerName);
            garbageRows = null;
            repaint();
            serviceRepaints();
            break;

        case 2003 :
            if (gameState != 1) {
                return;
            }

            // Opponent board state should be updated
            String boardState = QueryParser.getParam(message, "m");
            // p is a seat number from 1. Values outside the two players are ignored.
            int pIndex = Integer.parseInt(QueryParser.getParam(message, "p")) - 1;
            if (pIndex < 0 || pIndex >= playerWon.length) {
                return;
            }
            board.loadBoard(boardState, pIndex);
            boardState = null;
            break;

        case 2006 :
            int i = 0;

            // p names the seat that lost. The loop writes the local loss on its own, so this
            // message carries the other side's loss. Its win is credited here, and code 5 asks for
            // the end-of-game data.
            int losingPlayer = Integer.parseInt(QueryParser.getParam(message,
                    "p")) - 1;
            if (losingPlayer < 0 || losingPlayer >= playerWon.length) {
                return;
            }
            if (losingPlayer == 0) {
                i = 1;
            }

            // The other player wins the round
            winCounts[i]++;

            gameState = 3;
            playerWon[i] = true;
            playerWon[losingPlayer] = false;

            sendRequest(5, null);

            repaint();
            serviceRepaints();
            break;

        // when gameState is received
        case 2010 :
            String state = QueryParser.getParam(message, "s");

            if (state == null || state.equals("")) {
                state = "0";
            }

            // setState() applies s only from states -1, -2, 3 or 0, so a round that is in progress is
            // not overwritten. A missing s counts as "0".
            this.setState(state);
            // Win counts are applied whatever setState decided. w1 belongs to player index 0 and
            // w2 to index 1.
            winCounts[0] = Integer.parseInt(QueryParser
                    .getParam(message, "w1"));
            winCounts[1] = Integer.parseInt(QueryParser
                    .getParam(message, "w2"));
            break;

        // per-player drop and clear counts
        case 2011 :
            dropCounts[0] = Integer.parseInt(QueryParser.getParam(message, "d1"));
            dropCounts[1] = Integer.parseInt(QueryParser.getParam(message, "d2"));
            clearCounts[0] = Integer.parseInt(QueryParser.getParam(message, "c1"));
            clearCounts[1] = Integer.parseInt(QueryParser.getParam(message, "c2"));
            break;
        }
    }

    /**
     * Forces the next paint to draw the full background and every cell again.
     */
    public void redrawAll() {
        screenDrawn = false;
    }

    public void update() {
        // Marking the round suspended first makes isFinished() true and isIdle() false until
        // resume() clears the flag.
        suspended = true;
        restartRound();
        requestInitData();
    }

    /**
     * Ends the suspension set by update and forces a full redraw. screenNum is not used.
     */
    public void resume(int screenNum) {
        screenDrawn = false;
        suspended = false;
        repaint();
    }

    /**
     * True while waiting for init data or for the opponent. commandAction refuses to leave in
     * these states.
     */
    public boolean isWaitingState() {
        return gameState == -1 || gameState == -2;
    }

    /**
     * True on the info or result panel when not suspended. Only then does menu action 0 send a
     * start request.
     */
    public boolean isIdle() {
        return !(gameState != 0 && gameState != 3) && !suspended;
    }

    /**
     * Leaving without confirmation is allowed on the info or result panel or while suspended.
     */
    public boolean isFinished() {
        return gameState == 0 || gameState == 3 || suspended;
    }

    /**
     * Asks the server to start, via timer code 2, and shows the wait-for-opponent box until
     * startRound switches to play.
     */
    public void requestStart() {
        sendRequest(2, null);
        gameState = -2;
        screenDrawn = false;
        repaint();
    }

    /**
     * Same as update, but leaves the suspended flag alone.
     */
    public void reset() {
        restartRound();
        requestInitData();
    }

    /**
     * Begins play only from states -2, 0, 3 or other values. A round is not restarted while init
     * data is pending, in play, or in state 2.
     */
    public void startRound() {
        if (gameState == -1 || gameState == 1 || gameState == 2) {
            return;
        }
        restartRound();
        gameState = 1;
        screenDrawn = false;
        repaint();
    }

    static {
        board = new BlockBoard();
        frozen = false;
        // The caches match the 20-row, 10-column board that paint walks.
        leftCells = new byte[20][10];
        rightCells = new byte[20][10];
        screenDrawn = false;
        highlightGrid = new boolean[4][2];
        speedLevel = 1;
        playerWon = new boolean[]{false, false};

        winCounts = new int[]{0, 0};
        dropCounts = new int[]{0, 0};
        clearCounts = new int[]{0, 0};

        menuActions = new byte[10];

        exitRequested = false;
        paintLock = new Object();
        random = new Random(System.currentTimeMillis());
        playerOnLeft = true;
        // The screen starts in the please-wait state until init data arrives.
        gameState = -1;
        lastPingTime = 0;
    }

    /**
     * Makes the loop exit after its current pass. Nothing in this class clears the flag again.
     */
    public void requestExit() {
        exitRequested = true;
    }

}
