/*
 * Checks the game's rules without the emulator: line clearing, board encoding and garbage in
 * BlockBoard, the Tetris engine against BlockBoard on the same seed, QueryParser, and a table
 * built from a 1004 line. BlockBoard keeps its grids and current player in statics, so each test
 * sets currentPlayer, and for the engine also the seed and turn count, before calling startGame.
 * In these grids -1 is an empty cell and a shape number is a filled one; rows 1-20 and columns
 * 1-10 form the field.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the game rests on: the board's scoring, its wire encoding and garbage rows, the
 * reading of a line's parameters, and a table's seats.
 */
public class RulesTest {
    private final BlockBoard board = new BlockBoard();
    /**
     * The same array as the static BlockBoard.grid[0], so writes here are what the board sees.
     */
    private final byte[][] grid = BlockBoard.grid[0];

    private void fillRow(int row) {
        for (int col = 1; col <= 10; col++) {
            // 0 is shape 0, a filled cell.
            grid[row][col] = 0;
        }
    }

    @Test
    public void clearingRowsScoresTwoToTheNMinusOne() {
        BlockBoard.currentPlayer = 0;
        board.startGame();
        fillRow(20);
        grid[19][1] = 3;
        // Row 20 is full and row 19 holds one block, so one line clears and that block drops into
        // row 20.
        assertEquals(1, board.clearFullLines());
        assertEquals(1, board.getLinesCleared());
        // The row above moved down into the cleared one.
        assertEquals(3, grid[20][1]);
        assertEquals(-1, grid[20][2]);

        for (int row = 16; row <= 19; row++) {
            fillRow(row);
        }
        assertEquals(4, board.clearFullLines());
        // The count grows by 2^n - 1 per clear: 1 for one row and 15 for four rows at once.
        assertEquals(1 + 15, board.getLinesCleared());
    }

    @Test
    public void anEncodedBoardLoadsBackIntoTheOtherSeat() {
        BlockBoard.currentPlayer = 0;
        board.startGame();
        for (int row = 1; row <= 20; row++) {
            for (int col = 1; col <= 10; col++) {
                // Fills the cells where row * col is a multiple of 3, such as (3,1) or (2,3),
                // giving runs of uneven length.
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
        // Encodes seat 0 and loads the result into seat 1, BlockBoard.grid[1].
        board.loadBoard(board.encodeBoard(), 1);
        for (int row = 1; row <= 20; row++) {
            for (int col = 1; col <= 10; col++) {
                // Only filled against empty is compared, not shape numbers.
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
            // Garbage value v becomes cell v - 1 in the bottom row: 0 gives an empty cell and 1 to
            // 7 give shapes 0 to 6. The block that was in row 20 moves up to row 19.
            assertEquals(garbage[col - 1] - 1, grid[20][col]);
        }
        assertEquals(4, grid[19][5]);
    }

    /** Seed 3 spawns a flat I piece (shape 0) in row 2, columns 4-7, and queues shape 3. */
    private Tetris engine() {
        BlockBoard.currentPlayer = 0;
        BlockBoard.seed = 3;
        BlockBoard.turnCount = 0;
        board.startGame();
        // The engine has its own board; given the same seed it spawns the same piece as
        // BlockBoard, which the tests compare.
        Tetris engine = new Tetris();
        engine.seed = 3;
        engine.newGame();
        return engine;
    }

    private void assertFlatPiece(byte[][] cells, int row) {
        for (int col = 4; col <= 7; col++) {
            assertEquals("cell " + row + "," + col, 0, cells[row][col]);
        }
    }

    @Test
    public void aSpawnedPieceIsMarkedWithItsOwnShape() {
        Tetris engine = engine();
        assertFlatPiece(grid, 2);
        assertFlatPiece(engine.board[0], 2);
    }

    @Test
    public void aPieceOnTheFloorNeitherFallsTwoRowsNorTurnsAndStaysWhole() {
        Tetris engine = engine();
        while (board.canMove(0, 1)) {
            board.movePiece(0, 1);
        }
        // After falling row by row until blocked, the flat piece rests on row 20, where a two-row
        // move and a turn are both refused.
        assertFalse(board.canMove(0, 2));
        assertFalse(board.canRotate());
        assertFlatPiece(grid, 20);

        while (engine.canMove(0, 1)) {
            engine.movePiece(0, 1);
        }
        assertFalse(engine.canMove(0, 2));
        assertFlatPiece(engine.board[0], 20);
    }

    @Test
    public void garbageLiftsTheBoardButNotAPieceWithRoomBelowIt() {
        // Twenty bytes make two rows of ten, and each 0 becomes an empty cell.
        byte[] garbage = new byte[20];
        Tetris engine = engine();
        board.addGarbageRows(garbage, "peer");
        engine.addGarbage(garbage, "peer");
        assertFlatPiece(grid, 2);
        assertFlatPiece(engine.board[0], 2);
        // The field rose two rows while the freshly spawned piece stayed in row 2; row 0, column 4
        // now reads 1 on both boards.
        assertEquals(1, grid[0][4]);
        assertEquals(1, engine.board[0][0][4]);

        // A piece that has fallen two rows has still fallen after two garbage rows.
        engine = engine();
        board.movePiece(0, 1);
        board.movePiece(0, 1);
        engine.movePiece(0, 1);
        engine.movePiece(0, 1);
        board.addGarbageRows(garbage, "peer");
        engine.addGarbage(garbage, "peer");
        // The piece moved from row 2 to row 4 and is still in row 4 after the two garbage rows.
        assertFlatPiece(grid, 4);
        assertFalse(board.noMoves());
        assertFalse(engine.isDone());
    }

    @Test
    public void paramsComeFromTheQueryOrABareLine() {
        // The value is read after the '?' when there is one, else from the whole line. An empty
        // value gives "", while a missing key or a bare word gives null.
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
        // Only table 3 with seat 1 or 2 gives a row; an empty seat still gives a row holding "".
        assertEquals("amy", table.lookup(3, 1)[0]);
        assertEquals("", table.lookup(3, 2)[0]);
        assertNull(table.lookup(3, 3));
        assertNull(table.lookup(4, 1));
    }
}
