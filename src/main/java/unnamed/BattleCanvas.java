/*
 * Runs the play screen of a two-player falling-block match against a server: a game thread drops
 * the local piece each frame, paint draws both boards, and handleMessage applies server messages
 * such as garbage rows, board syncs, round results and score totals. The thread, key handlers and
 * paint share the engine in gameLogic and lock it while they read or change the boards. Network
 * sends and round notices go through scheduleAction, which hands a numbered action to a one-shot
 * Timer and lands in onAction. gameState (-1, -2, 1, 3, 0) decides what paint draws and which
 * commands and keys act. A thread only loops after startLoop sets running, and resetMatch or
 * staticDrawn = false makes the next paint redraw the background.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * Runs the frame loop on its own thread; in game type 6 it never moves pieces from the loop, the
 * keys or the key repeater.
 */
public class BattleCanvas
        extends BaseCanvas
        implements Runnable, GameListener, ScreenListener {

    // 正在等待游戏重新开始的标志
    public boolean pendingRestart = false;
    /**
     * run only keeps looping while this field still points at its own thread, so startLoop
     * replacing it makes any older loop thread exit at its next check.
     */
    private Thread gameThread;
    //游戏速度
    private int frameDelay;
    //游戏逻辑（用于管理地图，配置规则）
    private Tetris gameLogic = new Tetris();
    public boolean boardInitialized = false;
    //游戏场景静态元素已经绘制了（各种方框啊，文字什么的...
    public boolean staticDrawn = false;
    /**
     * Last value painted for each local cell, indexed [row-1][col-1] because the engine board is
     * read at rows 1..20 and columns 1..10; its length of 20 also caps incoming garbage rows.
     */
    public byte[][] drawnBoard = new byte[20][10];
    /**
     * Same cache for the remote view; paint redraws a cell only when the engine value differs from
     * the value stored here.
     */
    public byte[][] drawnOpponentBoard = new byte[20][10];
    /**
     * Holds the shape that paint is drawing in the preview box and is set to null after each box.
     */
    public boolean[][] pieceGrid = new boolean[4][2];
    public int speedLevel = 1;
    private KeyRepeater keyRepeater = new KeyRepeater(this);

    /**
     * Indexed by engine player index; set by run on a local top-out and by message 2006, and read
     * by paint for the result and record screens.
     */
    public boolean[] roundWon = {false, false};
    /**
     * Per-index round wins, raised locally at each round end and overwritten by the w1 and w2
     * values of message 2010.
     */
    public int[] winCounts = {0, 0};
    /**
     * Filled only from d1 and d2 of message 2011 and shown with the label 下落.
     */
    public int[] lossCounts = {0, 0};
    /**
     * Filled only from c1 and c2 of message 2011.
     */
    public int[] linesCleared = {0, 0};

    public Main mainMidlet;

    //命令
    public Command exitCommand;
    public Command startCommand;
    public Command playerInfoCommand;
    public Command chatCommand;
    //线程是否被停止
    private boolean stopped = false;
    /**
     * paint and resetMatch both hold this lock, so the player indices and the drawn caches never
     * change in the middle of a frame.
     */
    public Object paintLock = new Object();
    public String[] messageBuffer = new String[20];
    /**
     * Used for garbage rows and also as the lock in onAction, so actions from separate Timer
     * threads run one at a time.
     */
    public Random random = new Random(System.currentTimeMillis());
    /**
     * Lines cleared by the last landed piece; run sets it, and action 1 sends it and sets it back
     * to 0.
     */
    public int pendingDropCount;

    // 本地视角在左(local player view on left)
    public boolean firstPlayerLocal = true;
    // 本地玩家索引
    public int localPlayer;
    // 远端玩家索引, 0或1
    public int remotePlayer;

    //游戏逻辑状态   -1:初始  -2:等待对方开始  1:游戏中  3:本局结束  0:战绩显示
    public int gameState = -1;
    /**
     * run syncs the board only when a piece lands more than 10 s after this time; it then sets now
     * + 20 s, and action 0 overwrites that with the moment it actually sends.
     */
    public long lastKeepAlive = 0;
    /**
     * Set by startLoop and cleared by stopLoop; while false, isStopped is true, so paint and
     * handleMessage do nothing.
     */
    public boolean running = false;
    /**
     * Passed to drawOverlay only; the clips in paint restore the literal size 162 x 180.
     */
    public int screenWidth = 162;
    public int screenHeight = 180;
    /**
     * paint uses this pair as the position of the seat 1 sprite from set 11.
     */
    public int localNextX = 4;
    public int localNextY = 3;
    public int remoteNextX = 94;
    public int remoteNextY = 3;
    /**
     * A cell is placed at col * cellSize + offset, so local column 1, row 1 lands at x = 7 - 6 =
     * 1, y = 7 + 30 = 37.
     */
    public int localOffsetX = -6;
    public int localOffsetY = 30;
    /**
     * Remote column 1 lands at x = 7 + 84 = 91, at the same heights as the local board.
     */
    public int remoteOffsetX = 84;
    public int remoteOffsetY = 30;
    public int cellSize = 7;
    /**
     * Score digits are right-aligned to end at this x: a score of 12 puts '1' at 88 - 14 = 74 and
     * '2' at 81.
     */
    public int localScoreX = 88;
    public int localScoreY = 58;
    public int remoteScoreX = 88;
    public int remoteScoreY = 138;
    public int scoreDigitWidth = 7;
    /**
     * Top-left of the local 24 x 24 preview box, whose 4 x 4 cells sit holdCellStep pixels apart.
     */
    public int localHoldX = 43;
    public int localHoldY = 3;
    public int remoteHoldX = 133;
    public int remoteHoldY = 3;
    public int holdCellStep = 6;

    // 初始化并启动游戏线程和按键重复线程
    public void attach(Main main) {
        this.mainMidlet = main;
        // The loop thread started here sees running still false, so the frame loop only starts
        // after startLoop.
        gameLogic.newGame();
        setFrameDelay(300);
        gameThread = new Thread(this);
        gameThread.start();
        // repeatDelay is a static field, so this value is shared by every KeyRepeater.
        KeyRepeater.repeatDelay = 3;
        keyRepeater.start();
    }

    // 设置帧延迟
    public void setFrameDelay(int delay) {
        // Target length of one loop frame in milliseconds; run sleeps only for whatever part of it
        // the frame did not use.
        frameDelay = delay;
    }

    // 重置方块生成随机数种子
    public void setSeed(int newSeed) {
        // Seed and tick are always reset together, so the engine's counter starts again from 0
        // under the new seed.
        gameLogic.seed = newSeed;
        gameLogic.tick = 0;
    }

    // 设置游戏状态根据服务器接收到的逻辑操作指令
    public void setState(String newState) {
        // A server state is taken only outside play, so a running round (state 1) can't be
        // overwritten; for example, with gameState 1 an incoming "0" is ignored. A non-numeric
        // value throws NumberFormatException.
        if (gameState == -1 || gameState == -2 || gameState == 3 || gameState == 0) {
            gameState = Integer.parseInt(newState);
        }
    }

    // 更改游戏逻辑状态
    public void onShow() {
    	// Sends the initial, waiting and finished states to the record screen (0); a round in play
    	// keeps its state.
    	if (gameState == -1 || gameState == -2 || gameState == 3)
            gameState = 0;
    }

    //更新命令
    public void updateMenu() {
        // All four commands are removed first so the set can be rebuilt in a fixed order without
        // adding duplicates.
        removeCommand(exitCommand);
        removeCommand(startCommand);
        removeCommand(playerInfoCommand);
        removeCommand(chatCommand);
        // Game type 6 gets no start command, matching the rest of the class, where that type never
        // plays locally.
        if (GameClient.gameType == 6) {
            addCommand(exitCommand);
            addCommand(playerInfoCommand);
            addCommand(chatCommand);
        } else {
            addCommand(startCommand);
            addCommand(exitCommand);
            addCommand(playerInfoCommand);
            addCommand(chatCommand);
        }
    }

    public void paint(Graphics graphics) {
        // A hidden screen or a stopped loop skips the frame entirely, leaving staticDrawn and the
        // caches as they were.
        if (!mainMidlet.isGameShown() || isStopped()) {
            return;
        }
        synchronized (paintLock) { //同步锁

            // Any exception ends this frame silently; staticDrawn is only set true at the end, so
            // a failed frame makes the next one redraw the background.
            try {
                int col;
                int row;
                int pieceX;
                int pieceY;
                // 静态元素
                if (!staticDrawn) {
                    // 背景图
                    ImageCache.drawSprite(graphics, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // After the full background is drawn, every cache cell is set to -1, the
                    // engine's empty value, so the board pass below redraws every cell that is not
                    // empty.
                    for (col = 0; col < 10; col++) {
                        for (row = 0; row < 20; row++) {
                            this.drawnBoard[row][col] = -1;
                            this.drawnOpponentBoard[row][col] = -1;
                        }
                    }
                    Object localObject1 = null;
                    Object localObject2 = null;

                    // lookup takes the table number and a seat (1 or 2); field 0 of the row is the
                    // key into GameClient.userInfo, whose field 11 gives the sprite frame minus 1.
                    String[] playerInfo = GameClient.dataTable.lookup(Integer.parseInt(GameClient.tableNumber), 1);
                    String[] opponentInfo = GameClient.dataTable.lookup(Integer.parseInt(GameClient.tableNumber), 2);

                    if (playerInfo != null) {
                        String[] playerCacheInfo = (String[]) GameClient.userInfo.get(playerInfo[0]);
                        if (playerCacheInfo != null) {
                            ImageCache.drawSprite(graphics, 11, Integer.parseInt(playerCacheInfo[11]) + 1, this.localNextX, this.localNextY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            ImageCache.drawSprite(graphics, 11, 1, this.localNextX, this.localNextY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (opponentInfo != null) {
                        String[] opponentCacheInfo = (String[]) GameClient.userInfo.get(opponentInfo[0]);
                        if (opponentCacheInfo != null) {
                            ImageCache.drawSprite(graphics, 11, Integer.parseInt(opponentCacheInfo[11]) + 1, this.remoteNextX, this.remoteNextY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            ImageCache.drawSprite(graphics, 11, 1, this.remoteNextX, this.remoteNextY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                // States -2, 1 and any other value draw the boards, -1 draws the wait box and 3
                // draws the result; state 0 falls through to the record screen below.
                if (gameState != 0) {
                    if (gameState != 3) {
                        if (gameState != -1) {
                            graphics.setColor(0, 0, 0);
                            // Holding the engine lock keeps the game thread and key handlers from
                            // changing the board while it is compared with the caches.
                            synchronized (this.gameLogic) {
                                // draw local player's board
                                for (col = 1; col <= 10; col++) {
                                    for (row = 1; row <= 20; row++) {
                                        // Only changed cells are drawn: an empty cell is erased by
                                        // repainting background sprite 800 clipped to that cell,
                                        // and any other value v draws frame v + 1 of sprite 809,
                                        // so value 2 at row 3, col 2 draws frame 3 at (8, 51).
                                        if (this.drawnBoard[(row - 1)][(col - 1)] != this.gameLogic.board[this.localPlayer][row][col]) {
                                            if (this.gameLogic.board[this.localPlayer][row][col] == -1) {
                                                graphics.setClip(col * this.cellSize + this.localOffsetX, row * this.cellSize + this.localOffsetY, this.cellSize, this.cellSize);
                                                ImageCache.drawSprite(graphics, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                                                graphics.setClip(0, 0, 162, 180);
                                            } else {
                                                ImageCache.drawSprite(graphics, 809, 1 + this.gameLogic.board[this.localPlayer][row][col], col * this.cellSize + this.localOffsetX, row * this.cellSize + this.localOffsetY, Graphics.TOP | Graphics.LEFT);
                                            }
                                            // The cache is updated after drawing so the same value
                                            // is not drawn again on the next frame.
                                            this.drawnBoard[(row - 1)][(col - 1)] = this.gameLogic.board[this.localPlayer][row][col];
                                        }
                                        // draw remote player's board
                                        if (this.drawnOpponentBoard[(row - 1)][(col - 1)] != this.gameLogic.board[this.remotePlayer][row][col]) {
                                            if (this.gameLogic.board[this.remotePlayer][row][col] == -1) {
                                                graphics.setClip(col * this.cellSize + this.remoteOffsetX, row * this.cellSize + this.remoteOffsetY, this.cellSize, this.cellSize);
                                                ImageCache.drawSprite(graphics, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                                                graphics.setClip(0, 0, 162, 180);
                                            } else {
                                                ImageCache.drawSprite(graphics, 809, 1 + this.gameLogic.board[this.remotePlayer][row][col], col * this.cellSize + this.remoteOffsetX, row * this.cellSize + this.remoteOffsetY, Graphics.TOP | Graphics.LEFT);
                                            }
                                            this.drawnOpponentBoard[(row - 1)][(col - 1)] = this.gameLogic.board[this.remotePlayer][row][col];
                                        }
                                    }
                                }
                            }
                            // Scores come from the engine's player and opponent indices, while the
                            // boards use localPlayer and remotePlayer.
                            String playerScore = Integer.toString(this.winCounts[this.gameLogic.player]);
                            String opponentScore = Integer.toString(this.winCounts[this.gameLogic.opponent]);
                            if ((playerScore != null) && (!playerScore.equals(""))) {
                                for (int i = 0; i < playerScore.length(); i++) {
                                    // A digit d draws frame d + 1 of sprite 819, placed so the
                                    // last digit ends at localScoreX.
                                    ImageCache.drawSprite(graphics, 819, playerScore.charAt(i) - '0' + 1, this.localScoreX - (playerScore.length() - i) * this.scoreDigitWidth, this.localScoreY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            if ((opponentScore != null) && (!opponentScore.equals(""))) {
                                for (int i = 0; i < opponentScore.length(); i++) {
                                    ImageCache.drawSprite(graphics, 819, opponentScore.charAt(i) - '0' + 1, this.remoteScoreX - (opponentScore.length() - i) * this.scoreDigitWidth, this.remoteScoreY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            // draw local player's piece preview
                            this.pieceGrid = this.gameLogic.getShape();

                            graphics.setClip(localHoldX, localHoldY, 24, 24);
                            ImageCache.drawSprite(graphics, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0, 0, 162, 180);

                            for (pieceX = 0; pieceX < 4; pieceX++) {
                                for (pieceY = 0; pieceY < 4; pieceY++) {
                                    if (this.pieceGrid[pieceX][pieceY] != false) {
                                        ImageCache.drawSprite(graphics, 801, -1, pieceX * this.holdCellStep + localHoldX, pieceY * this.holdCellStep + localHoldY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            this.pieceGrid = null;
                            this.pieceGrid = this.gameLogic.getOpponentShape();

                            graphics.setClip(remoteHoldX, remoteHoldY, 24, 24);
                            ImageCache.drawSprite(graphics, 800, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0, 0, 162, 180);

                            // draw other player's piece preview
                            for (pieceX = 0; pieceX < 4; pieceX++) {
                                for (pieceY = 0; pieceY < 4; pieceY++) {
                                    if (this.pieceGrid[pieceX][pieceY] != false) {
                                        ImageCache.drawSprite(graphics, 801, -1, pieceX * this.holdCellStep + remoteHoldX, pieceY * this.holdCellStep + remoteHoldY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            this.pieceGrid = null;
                        } else {
                            // State -1 is waiting for game data from requestGameData.
                            drawTextBox(graphics, "..请稍候..", Main.screenWidth / 2, Main.screenHeight / 2);
                        }
                    } else {
                        // State 3: the text says whether roundWon marks the engine's player; in
                        // type 6 it shows the winning seat's name instead.
                        BaseCanvas.drawPanel(graphics, Main.screenWidth, Main.screenHeight);

                        String[] playerInfo = GameClient.dataTable.lookup(Integer.parseInt(GameClient.tableNumber), this.gameLogic.player + 1);
                        String[] opponentInfo = GameClient.dataTable.lookup(Integer.parseInt(GameClient.tableNumber), this.gameLogic.opponent + 1);
                        if (roundWon[gameLogic.player]) {
                            if (GameClient.gameType == 6) {
                                graphics.drawString(playerInfo[0] + " 赢了！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                graphics.drawString("恭喜！你赢了！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else {
                            if (GameClient.gameType == 6) {
                                graphics.drawString(opponentInfo[0] + " 赢了！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                graphics.drawString("抱歉！你输了！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                }
                // In state -2 the boards are drawn first and the waiting box goes on top of them.
                if (gameState == -2) {
                    drawTextBox(graphics, "..等待对方开始..", Main.screenWidth / 2, Main.screenHeight / 2);
                }
                if (gameState == 0) {
                    // 战绩画面
                    BaseCanvas.drawPanel(graphics, Main.screenWidth, Main.screenHeight);
                    // The 胜 mark appears only after at least one recorded win, next to the local
                    // block (y 50) or the remote block (y 117) depending on roundWon[localPlayer].
                    if (this.winCounts[this.gameLogic.player] + this.winCounts[this.gameLogic.opponent] != 0) {
                        graphics.setColor(255, 0, 0);
                        if (roundWon[localPlayer]) {
                            graphics.drawString("胜", 30, 50, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawString("胜", 30, 117, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    String[] localInfo = null;
                    String[] remoteInfo = null;
                    // User records give name [1], level [6], points [2], win rate [5] and sprite
                    // [11]; when field 7 equals "5" that block is drawn in gray.
                    if (GameClient.dataTable != null) {
                        String[] localBaseInfo = GameClient.dataTable.lookup(Integer.parseInt(GameClient.tableNumber), this.localPlayer + 1);
                        String[] remoteBaseInfo = GameClient.dataTable.lookup(Integer.parseInt(GameClient.tableNumber), this.remotePlayer + 1);
                        localInfo = (String[]) GameClient.userInfo.get(localBaseInfo[0]);
                        remoteInfo = (String[]) GameClient.userInfo.get(remoteBaseInfo[0]);
                    }
                    graphics.setColor(0, 0, 0);
                    if (localInfo != null && localInfo[7].equals("5")) graphics.setColor(128, 128, 128);
                    if (localInfo != null) {
                        ImageCache.drawSprite(graphics, 11, Integer.parseInt(localInfo[11]) + 1, 23, 23, Graphics.TOP | Graphics.LEFT);
                    } else {
                        ImageCache.drawSprite(graphics, 11, 1, 23, 23, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawString(localInfo == null ? "未知" : localInfo[1], 50, 23, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString((localInfo == null ? "0" : localInfo[6]) + "级", 50, 39, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString((localInfo == null ? "0" : localInfo[2]) + "分", 86, 39, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("胜:" + this.winCounts[this.localPlayer], 50, 55, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("下落:" + this.lossCounts[this.localPlayer], 86, 55, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("消:" + this.linesCleared[this.localPlayer], 50, 71, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("胜率:" + (localInfo == null ? "0" : localInfo[5] + "%"), 86, 71, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0, 0, 0);
                    if (remoteInfo != null && remoteInfo[7].equals("5")) graphics.setColor(128, 128, 128);
                    if (remoteInfo != null) {
                        ImageCache.drawSprite(graphics, 11, Integer.parseInt(remoteInfo[11]) + 1, 23, 90, Graphics.TOP | Graphics.LEFT);
                    } else {
                        ImageCache.drawSprite(graphics, 11, 1, 23, 90, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawString(remoteInfo == null ? "未知" : remoteInfo[1], 50, 90, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString((remoteInfo == null ? "0" : remoteInfo[6]) + "级", 50, 106, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString((remoteInfo == null ? "0" : remoteInfo[2]) + "分", 86, 106, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("胜:" + this.winCounts[this.remotePlayer], 50, 122, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("下落:" + this.lossCounts[this.remotePlayer], 86, 122, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("消:" + this.linesCleared[this.remotePlayer], 50, 139, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("胜率:" + (remoteInfo == null ? "0" : remoteInfo[5] + "%"), 86, 139, Graphics.TOP | Graphics.LEFT);
                }

                // When GameClient.messages is not empty, sprite 210 is drawn in the bottom-left
                // corner.
                if (GameClient.messages.size() > 0) {
                    ImageCache.drawSprite(graphics, 210, -1, 3, Main.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                }
                // The overlay is drawn last so it stays above the board and the panels.
                this.mainMidlet.drawOverlay(this.screenWidth, this.screenHeight, graphics);
                if (!this.staticDrawn) {
                    this.staticDrawn = true;
                }
            } catch (Exception localException3) {
            }
        }
    }

    // 默认的游戏线程方法
    public void run() {
        // The loop ends as soon as the client goes inactive, requestExit is called, running is
        // cleared, or startLoop starts a newer loop. A thread started while running is false, as in
        // attach, leaves at once.
        while ((GameClient.running) && (!this.stopped) && (this.running) && (this.gameThread == Thread.currentThread())) {
            // Only state 1 outside type 6 advances the piece; every other state just repaints
            // about every 500 ms.
            if ((this.gameState == 1) && (GameClient.gameType != 6)) {
                // The canvas monitor is held for the whole frame, including the sleep at its end.
                synchronized (this) {

                    try {
                        long startTime = System.currentTimeMillis();

                        synchronized (this.gameLogic) {
                            // 自动下落
                            if (gameLogic.canMove(0, 1)) {
                                gameLogic.movePiece(0, 1);
                            } else if (!gameLogic.isDone()) {

                                // 消除行
                                this.pendingDropCount = this.gameLogic.clearLines();
                                // The send is handed to a timer so network I/O stays off the game
                                // thread and outside the engine lock.
                                if (this.pendingDropCount >= 1) {
                                    scheduleAction(1);
                                }
                                // 生成新方块
                                this.gameLogic.spawnPiece();

                                // 定期同步地图
                                long now = System.currentTimeMillis();
                                if (now - this.lastKeepAlive > 10000L) {
                                    scheduleAction(0);
                                    this.lastKeepAlive = (now + 20000L);
                                }

                                // 更新速度
                                this.speedLevel = (this.gameLogic.getLinesCleared() / 100 + 1);
                                setFrameDelay(300 - this.speedLevel * 10);

                            }

                            // 游戏结束
                            else {
                                // A local top-out ends the round as lost: the opponent index wins
                                // and gains a win, and action 3 reports the end.
                                this.gameState = 3;
                                this.roundWon[this.gameLogic.player] = false;
                                this.roundWon[this.gameLogic.opponent] = true;

                                int[] arrayOfInt = this.winCounts;
                                int j = this.gameLogic.opponent;
                                arrayOfInt[j] += 1;

                                scheduleAction(3);
                            }
                        }

                        // 游戏重绘
                        repaint();
                        serviceRepaints();

                        long now = System.currentTimeMillis();
                        // Sleeps only the unused part of the frame: with a 290 ms delay and a 40
                        // ms frame, it sleeps 250 ms.
                        if (frameDelay - (now - startTime) > 0L) {
                            Thread.sleep(frameDelay - (now - startTime));
                        }
                    } catch (InterruptedException localInterruptedException2) {
                    }
                }
            } else {
                repaint();
                serviceRepaints();
                try {
                    System.gc();
                    Thread.sleep(500L);
                } catch (Exception localException3) {
                }
            }
        }
    }

    // 创建随机的垃圾行，每行10格且不会填满
    public byte[] createRandomBoard(int size) {
        // Builds size rows of 10 cells each, stored row after row; a size of 0 returns an empty
        // array.
        byte[] randomBoard = new byte[size * 10];
        for (int y = 0; y < size; y++) {
            int rowFilled = 0;
            int squareCount = 0;
            int rowStartIndex = y * 10;
            while (rowFilled == 0) {
                for (int col = 0; col < 10; col++) {
                    // Five of the twelve remainders (0, 8, 9, 10, 11) become 0, an empty cell, and
                    // 1..7 are kept as filled values.
                    byte tileSize = (byte) (Math.abs(this.random.nextInt()) % 12);
                    if ((tileSize == 0) || (tileSize >= 8)) {
                        tileSize = 0;
                    }
                    randomBoard[(rowStartIndex + col)] = tileSize;
                    if (tileSize > 0) {
                        squareCount++;
                    }
                }
                // A row with all 10 cells filled is generated again, so each accepted row has at
                // least one gap.
                if (squareCount < 10) {
                    rowFilled = 1;
                }
                squareCount = 0;
            }
        }
        return randomBoard;
    }

    // 发送消除的行数
    public void sendDropCount(int count) {
        if (!GameClient.loggedIn) {
            return;
        }
        // The n value is what the receiving side's 2002 case turns into garbage rows.
        GameClient.send("2002?n=" + count + "\n", 9999);
    }
    
    
    public void showText(String message, boolean flag) {
    }

    // 收到服务器信息
    public void handleMessage(int code, String message) {
        // 断线
        if (isStopped())
            return;
        String boardData;
        int playerNumber;
        byte[] arrayOfByte;
        String str2;
        switch (code) {
            // Garbage is applied only during play; n is clamped to 0..20, so n = 25 adds 20 rows
            // and n = -3 adds none. A missing or non-numeric n throws from parseInt.
            case 2002: // 生成垃圾行
            	// 如果不在游戏中
                if (this.gameState != 1) {
                    return;
                }
                str2 =  "n";
                int garbageLines = Integer.parseInt(QueryParser.getParam(message, str2));
                garbageLines = Math.max(0, Math.min(garbageLines, this.drawnBoard.length));
                arrayOfByte = createRandomBoard(garbageLines);
                this.gameLogic.addGarbage(arrayOfByte, GameClient.playerName);
                arrayOfByte = null;
                repaint();
                serviceRepaints();
                break;
            case 2003: // 同步地图
            	// 如果不在游戏中
                if (this.gameState != 1) {
                    return;
                }
                // p is the 1-based seat that sendBoardState writes, so p = 2 loads into engine
                // index 1.
                boardData = QueryParser.getParam(message, "m");
                playerNumber = Integer.parseInt(QueryParser.getParam(message, "p")) - 1;
                this.gameLogic.loadBoard(boardData, playerNumber);
                boardData = null;
                break;
            // p names the seat that ended: p = 1 gives the win to index 1, and any other value
            // gives it to index 0. Unlike the cases above, this is handled in any state.
            case 2006:
                int winnerIndex = 0;
                playerNumber = Integer.parseInt(QueryParser.getParam(message, "p")) - 1;
                if (playerNumber == 0) {
                    winnerIndex = 1;
                }
                int[] arrayOfInt = this.winCounts;
                arrayOfInt[winnerIndex] += 1;

                this.gameState = 3;
                this.roundWon[winnerIndex] = true;
                this.roundWon[playerNumber] = false;
                scheduleAction(5);
                repaint();
                serviceRepaints();
                break;
            case 2010:
                // A missing or empty state defaults to 0, the record screen, and still passes
                // through the same filter in setState.
                str2 = QueryParser.getParam(message, "s");
                if ((str2 == null) || (str2.equals(""))) {
                    str2 = "0";
                }
                setState(str2);
                // Win totals from the server replace the locally counted ones.
                this.winCounts[0] = Integer.parseInt(QueryParser.getParam(message, "w1"));
                this.winCounts[1] = Integer.parseInt(QueryParser.getParam(message, "w2"));
                break;
            case 2011:
                this.lossCounts[0] = Integer.parseInt(QueryParser.getParam(message, "d1"));
                this.lossCounts[1] = Integer.parseInt(QueryParser.getParam(message, "d2"));
                this.linesCleared[0] = Integer.parseInt(QueryParser.getParam(message, "c1"));
                this.linesCleared[1] = Integer.parseInt(QueryParser.getParam(message, "c2"));
                break;
            default:
                break;
        }
    }

    // 发送地图（定期发送矩阵信息到服务器做同步）
    public void sendBoardState() {
        if (!GameClient.loggedIn) {
            return;
        }
        // The seat goes out as-is, and the 2003 case on the receiving side subtracts 1 to get the
        // engine index.
        GameClient.send("2003?p=" + GameClient.seat + "&m=" + this.gameLogic.saveBoard() + "\n", 9999);
    }

    protected void keyPressed(int key) {
        int action;
        // '#' opens the menu in any state, and the key still goes through the game handling below.
        if (key == Canvas.KEY_POUND) {
            this.mainMidlet.openMenu();
        }
        // Movement keys act only during play and never in type 6; the DOWN case drops the piece to
        // its lowest free row, and the game thread locks it on its next frame.
        if ((GameClient.gameType != 6) && (this.gameState == 1)) {
            action = getGameAction(key);
            // The engine's lock keeps the game thread from moving or spawning the piece meanwhile.
            synchronized (this.gameLogic) {
                switch (action) {
                    case Canvas.UP:
                        if (this.gameLogic.canRotate()) {
                            this.gameLogic.rotatePiece();
                        }
                        break;
                    case Canvas.DOWN:
                        while (this.gameLogic.canMove(0, 1))
                            this.gameLogic.movePiece(0, 1);
                        break;
                    case Canvas.RIGHT:
                        if (this.gameLogic.canMove(1, 0)) {
                            this.gameLogic.movePiece(1, 0);
                        }
                        break;
                    case Canvas.LEFT:
                        if (this.gameLogic.canMove(-1, 0)) {
                            this.gameLogic.movePiece(-1, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
            repaint();
            serviceRepaints();
            // Without platform repeat events, KeyRepeater repeats the key; with them, keyRepeated
            // does. handleGameAction acts only on left and right, so rotation and drop never
            // repeat.
            if (!hasRepeatEvents())
                this.keyRepeater.hold(getGameAction(key));
        }
    }

    protected void keyReleased(int key) {
        // Release matters only when KeyRepeater is in use, the mirror of the hold call in
        // keyPressed.
        if (!hasRepeatEvents())
            this.keyRepeater.release(getGameAction(key));
    }


    //处理按键动作（仅左右移动）
    public void handleGameAction(int keyAction) {
        // Moves only left or right, holding the engine lock like keyPressed; any other action just
        // repaints.
        if (GameClient.gameType == 6) {
            return;
        }
        synchronized (this.gameLogic) {
            switch (keyAction) {
                case Canvas.LEFT:
                    if (this.gameLogic.canMove(-1, 0)) {
                        this.gameLogic.movePiece(-1, 0);
                    }
                    break;
                case Canvas.RIGHT:
                    if (this.gameLogic.canMove(1, 0)) {
                        this.gameLogic.movePiece(1, 0);
                    }
                    break;
                default:
                    break;
            }
        }
        repaint();
        serviceRepaints();
    }

    protected void keyRepeated(int key) {
        // When the platform sends repeat events, KeyRepeater is bypassed and each repeat moves the
        // piece directly.
        if (hasRepeatEvents())
            handleGameAction(getGameAction(key));
    }

    //构造命令
    public BattleCanvas() {
        // Lower priority values are ranked first by the device.
        this.exitCommand = new Command("退出", Command.SCREEN, 3);
        this.startCommand = new Command("开始", Command.SCREEN, 1);
        this.playerInfoCommand = new Command("玩家情况", Command.SCREEN, 7);
        this.chatCommand = new Command("聊天", Command.SCREEN, 8);
    }


    //命令监听
    public void commandAction(Command paramCommand, Displayable paramDisplayable) {
        if (paramCommand == this.exitCommand) {
            // Exit is ignored while waiting (-1 or -2). After a finished round, a pending restart
            // or in type 6, it leaves through action 4 and stops the loop; otherwise a confirm
            // dialog tagged "leavegame" warns of a double point loss.
            if (!isWaiting()) {
                if ((isFinished()) || (GameClient.gameType == 6))

                {
                    Main.statusBar.setText("..正在退出游戏..");
                    scheduleAction(4);
                    stopLoop();
                } else {
                    this.mainMidlet.showConfirm("确认", "游戏尚未结束将会被双倍扣分是否强行退出游戏", "是", "否", "leavegame", false, 10);
                }
            }
        } else if (paramCommand == this.startCommand) {
            // Start works only in state 0 or 3 with no restart pending.
            if (isIdle()) {
                requestStart();
            }
        } else if (paramCommand == this.playerInfoCommand) {
        	//玩家情况
            Main.gameMode = 0;
            this.mainMidlet.showPlayers();
        } else if (paramCommand == this.chatCommand) {
            Main.gameMode = 1;
            this.mainMidlet.showChatInput();
            this.mainMidlet.showChat();
        }
    }

    // 重置游戏（游戏开始前初始化操作）
    public void resetMatch() {
        // Holding paintLock keeps paint from drawing with half-reset indices or caches. player
        // becomes seat - 1 (forced to 0 in mode 6) and opponent the other index. If
        // seat is null or empty, the previous indices stay.
        synchronized (this.paintLock) {
            if ((GameClient.seat != null) && (!GameClient.seat.equals(""))) {
                if (GameClient.gameType == 6) {
                    this.gameLogic.player = 0;
                } else {
                    this.gameLogic.player = (Integer.parseInt(GameClient.seat) - 1);
                }
                if (this.gameLogic.player == 0) {
                    this.gameLogic.opponent = 1;
                } else {
                    this.gameLogic.opponent = 0;
                }
                if (this.firstPlayerLocal) {
                    this.localPlayer = this.gameLogic.player;
                    this.remotePlayer = this.gameLogic.opponent;
                } else {
                    this.localPlayer = this.gameLogic.opponent;
                    this.remotePlayer = this.gameLogic.player;
                }
            }

            // Clearing the caches and staticDrawn makes the next paint draw a full background and
            // every non-empty cell; the delay goes back to 300 ms, the level 0 speed.
            this.gameLogic.newGame();
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 20; j++) {
                    this.drawnBoard[j][i] = -1;
                    this.drawnOpponentBoard[j][i] = -1;
                }
            }
            this.staticDrawn = false;
            setFrameDelay(300);

        }
    }

    public void startLoop() {
        // The running check means repeated calls start only one loop. stopped is never cleared
        // here, so after requestExit a new thread exits immediately.
        if (!this.running) {
            this.running = true;
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    public void requestExit() {
        // Nothing in this class clears stopped again, so the frame loop can't be restarted
        // afterwards.
        this.stopped = true;
    }

    public void stopLoop() {
        // The loop exits at its next condition check, and isStopped turns true right away, so
        // painting and message handling stop as well.
        this.running = false;
    }

    public void requestGameData() {
        // State -1 makes paint show the wait text until the server's data arrives.
        this.gameState = -1;
        GameClient.request("gameinidata", null, null);
    }

    public boolean isStopped() {
        // Reports stopped while logged out or while the loop is not running, whatever the stopped
        // flag says.
        if ((GameClient.loggedIn == false) || (this.running == false)) {
            return true;
        }
        return false;
    }

    // 安排一个立即在定时器线程中执行的操作
    public void scheduleAction(int actionType) {
        // Each call makes a new Timer whose TimerAction carries the number as a string; onAction
        // parses it about 1 ms later on that timer's thread.
        Timer timer = new Timer();
        TimerAction action = new TimerAction(this, TimerAction.ACTION_CLOSE, "" + actionType, null);
        timer.schedule(action, 1L);
    }

    // 根据定时任务传来的操作编号，在BattleCanvas中执行不同的操作
    public void onAction(int key, String value, Hashtable params) {
        // Only ACTION_CLOSE is handled; actions 0 to 5 are scheduled from run, handleMessage,
        // commandAction and requestStart.
        if (key == TimerAction.ACTION_CLOSE) {
            int actionId = Integer.parseInt(value);
            synchronized (this.random) {
                switch (actionId) {
                    case 0:// 同步地图
                        sendBoardState();
                        this.lastKeepAlive = System.currentTimeMillis();
                        break;
                    case 1:// 自己消除行
                        if (this.pendingDropCount > 0) {
                            sendDropCount(this.pendingDropCount);
                            this.pendingDropCount = 0;
                        }
                        break;
                    case 2:// 通知开始游戏
                        GameClient.onRoundStart();
                        break;
                    case 3:// 标记游戏结束
                        GameClient.onRoundEnd();
                        // After onRoundEnd, end data is requested only if the screen has not
                        // stopped meanwhile.
                        if (isStopped()) {
                            return;
                        } else {
                        	// 发送游戏结束消息
                            GameClient.request("gameenddata", null, null);
                            break;
                        }
                    case 4:// 退出游戏
                        GameClient.leaveTable(true);
                        break;
                    case 5:// 对方结束，自己获胜
                        GameClient.request("gameenddata", null, null);
                        break;
                }
            }
        }
    }

    public void redrawAll() {
        this.staticDrawn = false;
    }

    public void update() {
        // pendingRestart makes isIdle false and isFinished true until resume clears it, so start
        // is refused while exit leaves without asking.
        this.pendingRestart = true;
        resetMatch();
        requestGameData();
    }

    public void resume(int offsetFrames) {
        // Clearing staticDrawn makes the next paint draw the whole screen from scratch.
        this.staticDrawn = false;
        this.pendingRestart = false;
        repaint();
    }

    public boolean isWaiting() {
        return (this.gameState == -1) || (this.gameState == -2);
    }

    public boolean isIdle() {
        // For example, gameState 3 with a restart pending is finished but not idle.
        return ((this.gameState == 0) || (this.gameState == 3)) && (!this.pendingRestart);
    }

    public boolean isFinished() {
        return (this.gameState == 0) || (this.gameState == 3) || (this.pendingRestart == true);
    }


    public void requestStart() {
        // Action 2 tells GameClient the round is starting; state -2 then draws the boards with a
        // waiting box until startRound.
        scheduleAction(2);
        this.gameState = -2;
        this.staticDrawn = false;
        repaint();
    }

    public void reset() {
        // Same reset as update but without marking a restart as pending.
        resetMatch();
        requestGameData();
    }

    public void startRound() {
        // Ignored in states -1, 1 and 2; from -2, 0 or 3 it resets the match and enters play,
        // which the game thread then advances.
        if ((this.gameState != -1) && (this.gameState != 1) && (this.gameState != 2)) {
            this.staticDrawn = false;
            resetMatch();
            this.gameState = 1;
            repaint();
        }
    }
}
