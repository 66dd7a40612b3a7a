package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the jobs: the board's scoring, its wire encoding and garbage rows, the reading of
 * a line's parameters, and a table's seats.
 */
public class RulesTest {
    private final BlockBoard board = new BlockBoard();
    private final byte[][] grid = BlockBoard.grid[0];

    private void fillRow(int row) {
        for (int col = 1; col <= 10; col++) {
            grid[row][col] = 0;
        }
    }

    @Test
    public void clearingRowsScoresTwoToTheNMinusOne() {
        BlockBoard.currentPlayer = 0;
        board.startGame();
        fillRow(20);
        grid[19][1] = 3;
        assertEquals(1, board.clearFullLines());
        assertEquals(1, board.getLinesCleared());
        // The row above moved down into the cleared one.
        assertEquals(3, grid[20][1]);
        assertEquals(-1, grid[20][2]);

        for (int row = 16; row <= 19; row++) {
            fillRow(row);
        }
        assertEquals(4, board.clearFullLines());
        assertEquals(1 + 15, board.getLinesCleared());
    }

    @Test
    public void anEncodedBoardLoadsBackIntoTheOtherSeat() {
        BlockBoard.currentPlayer = 0;
        board.startGame();
        for (int row = 1; row <= 20; row++) {
            for (int col = 1; col <= 10; col++) {
                grid[row][col] = (byte) ((row * col) % 3 == 0 ? 2 : -1);
            }
        }
        assertSameCells();

        // An empty board is one run of 40 equal groups, longer than one run letter holds.
        for (int row = 1; row <= 20; row++) {
            for (int col = 1; col <= 10; col++) {
                grid[row][col] = -1;
            }
        }
        assertTrue(board.encodeBoard().startsWith("z0l0"));
        assertSameCells();
    }

    private void assertSameCells() {
        board.loadBoard(board.encodeBoard(), 1);
        for (int row = 1; row <= 20; row++) {
            for (int col = 1; col <= 10; col++) {
                assertEquals("cell " + row + "," + col, grid[row][col] == -1, BlockBoard.grid[1][row][col] == -1);
            }
        }
    }

    @Test
    public void garbageRowsPushTheBoardUp() {
        BlockBoard.currentPlayer = 0;
        board.startGame();
        grid[20][5] = 4;
        byte[] garbage = {0, 1, 2, 3, 4, 5, 6, 7, 0, 1};
        board.addGarbageRows(garbage, "peer");
        for (int col = 1; col <= 10; col++) {
            assertEquals(garbage[col - 1] - 1, grid[20][col]);
        }
        assertEquals(4, grid[19][5]);
    }

    @Test
    public void paramsComeFromTheQueryOrABareLine() {
        assertEquals("3", QueryParser.getParam("1004?t=3&1=amy&2=", "t"));
        assertEquals("", QueryParser.getParam("1004?t=3&1=amy&2=", "2"));
        assertEquals("2", QueryParser.getParam("k=7&n=2", "n"));
        assertNull(QueryParser.getParam("2002?n=4", "m"));
        assertNull(QueryParser.getParam("ready", "n"));
    }

    @Test
    public void aTableHoldsItsFilledAndEmptySeatsOnly() {
        GameFactory.select(GameFactory.indexOf("Eluosi"));
        GameScreen table = (GameScreen) Screen.create("1004?t=3&1=amy&2=", null, null);
        assertEquals("amy", table.lookup(3, 1)[0]);
        assertEquals("", table.lookup(3, 2)[0]);
        assertNull(table.lookup(3, 3));
        assertNull(table.lookup(4, 1));
    }
}
