/*
 * Seats the phone at seat 1 once for all tests, against a peer at seat 2. It checks what each side
 * sends and receives in a round: cleared lines, the opponent's board, clamped garbage and losses.
 * TetrisCanvas and BlockBoard keep their state in static fields, so the tests read them directly.
 * Peer lines arrive on the reader thread, so most checks wait instead of asserting at once.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import main.Main;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The phone at seat 1 against a peer at seat 2, through the server stand-in.
 */
public class DuelTest {
    private static Main app;
    private static TetrisCanvas game;
    private static Phone.Peer peer;

    @BeforeClass
    public static void seatBoth() throws Exception {
        app = Phone.start(true);
        Phone.waitFor("the login", () -> GameClient.loggedIn);
        game = Phone.seat(app);
        peer = Phone.peer(0);
        // Seat 2 filled and state 0 means both players are in and no round runs yet.
        Phone.waitFor("the second player", () -> GameClient.dataTable.isCellFilled(2) && TetrisCanvas.gameState == 0);
    }

    /** A round in state 1: a running one is ended first by the peer's loss. */
    private static void round() throws Exception {
        // round() starts every test, so each one gets a fresh round whatever ran before; a running
        // round (state 1) first ends by the peer's loss.
        if (TetrisCanvas.gameState == 1) {
            peer.send("2006?p=2");
            Phone.waitFor("the round's end", () -> TetrisCanvas.gameState == 3);
        }
        int seed = Phone.startRound(app, peer);
        assertEquals(seed, BlockBoard.seed);
    }

    @Test
    public void aRoundPlaysAndItsClearedLinesReachTheOtherSeat() throws Exception {
        round();
        // 0 is a filled cell and -1 an empty one, so the bottom row is full; the drop's line check
        // clears exactly that row and seat 1 sends n=1.
        for (int col = 1; col <= 10; col++) {
            BlockBoard.grid[0][20][col] = 0;
        }
        Phone.press(game, Canvas.DOWN);
        assertEquals("2002?n=1", peer.expect("2002"));
    }

    @Test
    public void theOpponentsBoardComesFrom2003() throws Exception {
        round();
        // 38 empty groups of five cells, then the two groups of a full bottom row.
        peer.send("2003?p=2&m=z0j0aU00");
        Phone.waitFor("the board", () -> BlockBoard.grid[1][20][1] == 6);
        for (int col = 1; col <= 10; col++) {
            assertEquals(6, BlockBoard.grid[1][20][col]);
            assertEquals(-1, BlockBoard.grid[1][19][col]);
        }
    }

    @Test
    public void garbageRowsAreClampedToTheBoard() throws Exception {
        round();
        // Neither a negative count nor one beyond the board's height may break the board.
        peer.send("2002?n=-3");
        peer.send("2002?n=99");
        // 99 rows are 20, the board's height: about 7 of 12 cells in each row come filled.
        Phone.waitFor("a board of garbage", () -> {
            int filled = 0;
            for (int row = 1; row <= 20; row++) {
                for (int col = 1; col <= 10; col++) {
                    filled += BlockBoard.grid[0][row][col] == -1 ? 0 : 1;
                }
            }
            return filled > 80;
        });
    }

    @Test
    public void eachLossCreditsTheOtherSeatAndTheServersCountsFollow() throws Exception {
        round();
        // The peer's loss credits seat 1.
        peer.send("2006?p=2");
        Phone.waitFor("the win", () -> TetrisCanvas.gameState == 3 && TetrisCanvas.playerWon[0]);

        // A local loss: the new piece cannot move, so seat 1 tells the table it lost.
        round();
        // Every empty cell in columns 2 to 10 becomes filled, leaving only column 1 open, so the
        // next piece cannot move and seat 1 loses.
        for (int row = 1; row <= 20; row++) {
            for (int col = 2; col <= 10; col++) {
                if (BlockBoard.grid[0][row][col] == -1) {
                    BlockBoard.grid[0][row][col] = 0;
                }
            }
        }
        assertEquals("2006?p=1", peer.expect("2006"));
        assertTrue(TetrisCanvas.playerWon[1]);
        // gameenddata: 2010 and 2011 bring the server's counts for both seats.
        Phone.waitFor("the counts", () -> TetrisCanvas.dropCounts[0] >= 1 && TetrisCanvas.dropCounts[1] >= 1);
        assertEquals(3, TetrisCanvas.gameState);
        // Each seat's win count matches the other seat's drop count from the server.
        assertEquals(TetrisCanvas.dropCounts[1], TetrisCanvas.winCounts[0]);
        assertEquals(TetrisCanvas.dropCounts[0], TetrisCanvas.winCounts[1]);
    }
}
