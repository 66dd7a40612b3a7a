/*
 * Keeps two falling-block playfields, one per index of board, and moves one active piece on the
 * board picked by player. newGame resets both fields and queues a next piece, and spawnPiece
 * places that piece and queues another from seed and tick alone. Moves and rotations take two
 * steps: canMove or canRotate test a placement by lifting the piece off the board and then
 * restoring it, and movePiece or rotatePiece apply it without testing. clearLines scores full
 * rows, addGarbage pushes rows in from the bottom, and saveBoard and loadBoard turn a field into a
 * short string and back.
 */
package unnamed;

import java.util.Random;

public class Tetris {
    /**
     * Indexed [board][row][col]. newGame sets the border (rows 0 and 21, columns 0 and 11) to 1.
     * In the 20 by 10 inside, -1 means empty and 0 to 6 is the shape id of a block.
     */
    public byte[][][] board;
    private int pieceX;
    private int pieceY;
    private int shape;
    private int rotation;
    /**
     * Seven shapes with four rotations each. Every entry is four (x, y) pairs with both values in
     * 1 to 4, added to pieceX and pieceY to get block positions.
     */
    private byte[][][] shapeTable;
    /**
     * Offsets of the active piece's four blocks in its current rotation: [i][0] is the column
     * offset and [i][1] the row offset.
     */
    private int[][] blockOffsets;
    /**
     * A score rather than a row count: clearLines adds 1, 3, 7 or 15 for clearing 1 to 4 rows at
     * once.
     */
    private int linesCleared;
    /**
     * Net one-row downward moves of the active piece. spawnPiece zeroes it, movePiece with dy 1
     * adds one, and addGarbage subtracts the rows it inserts.
     */
    private int dropped;
    private Random random;
    /**
     * Only entries 3 to 7 (16, 8, 4, 2, 1) are used, one for each column within a five-cell group
     * of the board string.
     */
    private static byte[] bitMasks;
    /**
     * Index, 0 or 1, of the board that the play methods act on. opponent only picks which queued
     * piece getOpponentShape reports.
     */
    public int player;
    public int opponent;
    /**
     * Inputs to the next-piece formula. tick goes up by two for each piece queued, once for the
     * shape and once for the rotation.
     */
    public int seed;
    public int tick;
    /**
     * Queued next shape and rotation for each board index. loadBoard also fills them for its
     * target board.
     */
    private int[] shapeIds;
    private int[] rotations;

    static  {
        Tetris.bitMasks = new byte[]{((byte)-128), ((byte)64), ((byte)32), ((byte)16), ((byte)8), ((byte)4), ((byte)2), ((byte)1)};
    }

    public Tetris() {
        super();
        this.shapeTable = new byte[][][]{{{2, 1, 2, 2, 2, 3, 2, 4}, {1, 2, 2, 2, 3, 2, 4, 2}, {2, 1, 2, 2, 2, 3, 2, 4}, {1, 2, 2, 2, 3, 2, 4, 2}}, {{1, 2, 1, 3, 2, 2, 2, 3}, {1, 2, 1, 3, 2, 2, 2, 3}, {1, 2, 1, 3, 2, 2, 2, 3}, {1, 2, 1, 3, 2, 2, 2, 3}}, {{2, 1, 2, 2, 2, 3, 3, 2}, {2, 1, 1, 2, 2, 2, 3, 2}, {2, 1, 2, 2, 2, 3, 1, 2}, {1, 1, 2, 1, 3, 1, 2, 2}}, {{2, 1, 3, 1, 3, 2, 3, 3}, {1, 1, 2, 1, 3, 1, 1, 2}, {2, 1, 2, 2, 2, 3, 3, 3}, {3, 1, 1, 2, 2, 2, 3, 2}}, {{2, 1, 2, 2, 2, 3, 3, 3}, {3, 1, 1, 2, 2, 2, 3, 2}, {2, 1, 3, 1, 3, 2, 3, 3}, {1, 1, 2, 1, 3, 1, 1, 2}}, {{1, 1, 1, 2, 2, 2, 2, 3}, {1, 2, 2, 1, 2, 2, 3, 1}, {1, 1, 1, 2, 2, 2, 2, 3}, {1, 2, 2, 1, 2, 2, 3, 1}}, {{1, 2, 1, 3, 2, 1, 2, 2}, {1, 1, 2, 1, 2, 2, 3, 2}, {1, 2, 1, 3, 2, 1, 2, 2}, {1, 1, 2, 1, 2, 2, 3, 2}}};
        this.blockOffsets = new int[4][2];
        this.random = new Random();
        this.seed = 0;
        this.tick = 0;
        this.shapeIds = new int[]{0, 0};
        this.rotations = new int[]{0, 0};
        this.board = new byte[2][22][12];
    }

    /**
     * Empty here; newGame calls it before the boards are reset.
     */
    public void onReset() {
    }

    /**
     * Scans the player's rows from 20 up to 1. A row whose ten cells are all non-empty is removed
     * by copying each row above it down one and emptying row 1. Returns the number of rows
     * removed.
     */
    public int clearLines() {
        int cleared = 0;
        for(int row = 20; row >= 1; --row) {
            int filled = 0;
            for(int col = 1; col <= 10; ++col) {
                if(this.board[this.player][row][col] != -1) {
                    ++filled;
                }
            }

            if(filled == 10) {
                for(int col = 1; col <= 10; ++col) {
                    this.board[this.player][row][col] = -1;
                }

                for(int r = row; r > 1; --r) {
                    for(int col = 1; col <= 10; ++col) {
                        this.board[this.player][r][col] = this.board[this.player][r - 1][col];
                    }
                }

                for(int col = 1; col <= 10; ++col) {
                    this.board[this.player][1][col] = -1;
                }

                // the rows above moved down, so check this row again
                ++row;
                ++cleared;
            }
        }

        // The score grows as 2^n - 1, so two rows add 3 and four rows add 15. Counts above four
        // add nothing.
        switch(cleared) {
            case 1: {
                ++this.linesCleared;
                break;
            }
            case 2: {
                this.linesCleared += 3;
                break;
            }
            case 3: {
                this.linesCleared += 7;
                break;
            }
            case 4: {
                this.linesCleared += 15;
                break;
            }
            default: {
                break;
            }
        }

        return cleared;
    }

    /**
     * Both boards get their border and an empty inside. Only the player's next piece is queued,
     * and only the player's board gets a spawned piece.
     */
    public void newGame() {
        this.onReset();
        for(int row = 0; row <= 21; ++row) {
            for(int col = 0; col <= 11; ++col) {
                this.board[0][row][col] = 1;
            }
        }

        for(int row = 1; row <= 20; ++row) {
            for(int col = 1; col <= 10; ++col) {
                this.board[0][row][col] = -1;
            }
        }

        for(int row = 0; row <= 21; ++row) {
            for(int col = 0; col <= 11; ++col) {
                this.board[1][row][col] = 1;
            }
        }

        for(int row = 1; row <= 20; ++row) {
            for(int col = 1; col <= 10; ++col) {
                this.board[1][row][col] = -1;
            }
        }

        this.linesCleared = 0;
        // Example with seed 0 and tick 0: the shape is (0 + 1*5) % 7 = 5, then the rotation is (0
        // + 2*3) % 4 = 2, which leaves tick at 2.
        this.shapeIds[this.player] = Math.abs((this.seed * 3 + ++this.tick * 5)) % 7;
        this.rotations[this.player] = Math.abs((this.seed * 5 + ++this.tick * 3)) % 4;
        this.spawnPiece();
    }

    /**
     * Makes the queued piece active at pieceX 3 and pieceY 0, then queues the next one with the
     * same formula. Continuing the newGame example, it queues shape 15 % 7 = 1 and rotation 12 % 4
     * = 0.
     */
    public void spawnPiece() {
        this.pieceX = 3;
        this.pieceY = 0;
        this.dropped = 0;
        this.shape = this.shapeIds[this.player];
        this.rotation = this.rotations[this.player];
        this.shapeIds[this.player] = Math.abs((this.seed * 3 + ++this.tick * 5)) % 7;
        this.rotations[this.player] = Math.abs((this.seed * 5 + ++this.tick * 3)) % 4;
        // Because offsets run from 1 to 4, the new piece covers rows 1 to 4 and columns 4 to 7.
        // Its shape id is written over whatever those cells held, without testing them first.
        for(int i = 0; i < 4; ++i) {
            this.blockOffsets[i][0] = this.shapeTable[this.shape][this.rotation][i * 2];
            this.blockOffsets[i][1] = this.shapeTable[this.shape][this.rotation][(i + 1) * 2 - 1];
            this.board[this.player][this.pieceY + this.blockOffsets[i][1]][this.pieceX + this.blockOffsets[i][0]] = ((byte)this.shape);
        }
    }

    /**
     * Tests the next rotation in place, wrapping 3 back to 0, and leaves the board as it was.
     * Returns true only if every new block falls in columns 1 to 10 and rows 1 to 20 on a cell
     * that holds -1.
     */
    public boolean canRotate() {
        boolean blocked = false;
        int[][] rotated = new int[4][2];
        synchronized(this) {
            int nextRotation = this.rotation;
            if(++nextRotation >= 4) {
                nextRotation = 0;
            }

            byte[] offsets = this.shapeTable[this.shape][nextRotation];
            byte[] saved = new byte[4];
            // The piece's own cells are emptied first so the new rotation is not blocked by the
            // old one. The saved values go back once the test ends.
            for(int i = 0; i < 4; ++i) {
                saved[i] = this.board[this.player][this.pieceY + this.blockOffsets[i][1]][this.pieceX + this.blockOffsets[i][0]];
                this.board[this.player][this.pieceY + this.blockOffsets[i][1]][this.pieceX + this.blockOffsets[i][0]] = -1;
            }

            for(int i = 0; i < 4; ++i) {
                rotated[i][0] = offsets[i * 2];
                rotated[i][1] = offsets[(i + 1) * 2 - 1];
                if(this.pieceX + rotated[i][0] <= 0 || this.pieceX + rotated[i][0] >= 11) {
                    blocked = true;
                }

                if(this.pieceY + rotated[i][1] <= 0 || this.pieceY + rotated[i][1] >= 21) {
                    blocked = true;
                }

                if(!blocked && this.board[this.player][rotated[i][1] + this.pieceY][rotated[i][0] + this.pieceX] != -1) {
                    blocked = true;
                }
            }

            for(int i = 0; i < 4; ++i) {
                this.board[this.player][this.pieceY + this.blockOffsets[i][1]][this.pieceX + this.blockOffsets[i][0]] = saved[i];
            }
        }

        return !blocked;
    }

    /**
     * Applies the next rotation without testing it, so canRotate has to approve it first. pieceX
     * and pieceY stay the same; only the offsets change.
     */
    public void rotatePiece() {
        synchronized(this) {
            byte[] saved = new byte[4];
            for(int i = 0; i < 4; ++i) {
                saved[i] = this.board[this.player][this.pieceY + this.blockOffsets[i][1]][this.pieceX + this.blockOffsets[i][0]];
                this.board[this.player][this.pieceY + this.blockOffsets[i][1]][this.pieceX + this.blockOffsets[i][0]] = -1;
            }

            ++this.rotation;
            if(this.rotation >= 4) {
                this.rotation = 0;
            }

            for(int i = 0; i < 4; ++i) {
                this.blockOffsets[i][0] = this.shapeTable[this.shape][this.rotation][i * 2];
                this.blockOffsets[i][1] = this.shapeTable[this.shape][this.rotation][(i + 1) * 2 - 1];
                // All four cells hold the same shape id, so writing the saved values back in order
                // gives the rotated cells the right value.
                this.board[this.player][this.pieceY + this.blockOffsets[i][1]][this.pieceX + this.blockOffsets[i][0]] = saved[i];
            }
        }
    }

    /**
     * Tests a move by dx columns and dy rows and leaves the board unchanged. The piece steps one
     * cell at a time, all vertical steps first and then horizontal ones, and every position on the
     * way must be inside the walls and free. Once blocked is set it stays set. For example,
     * canMove(1, 2) checks the offsets (0, 1), (0, 2) and then (1, 2).
     */
    public boolean canMove(int dx, int dy) {
        synchronized(this) {
            try {
                boolean blocked = false;
                int x = this.pieceX;
                int y = this.pieceY;
                byte[] saved = new byte[4];
                for(int i = 0; i < 4; ++i) {
                    saved[i] = this.board[this.player][this.pieceY + this.blockOffsets[i][1]][this.pieceX + this.blockOffsets[i][0]];
                    this.board[this.player][this.pieceY + this.blockOffsets[i][1]][this.pieceX + this.blockOffsets[i][0]] = -1;
                }

                for(int step = 0; step < Math.abs(dy); ++step) {
                    if(dy > 0) {
                        ++y;
                    }
                    else {
                        --y;
                    }

                    for(int i = 0; i < 4; ++i) {
                        if(x + this.blockOffsets[i][0] <= 0 || x + this.blockOffsets[i][0] >= 11) {
                            blocked = true;
                        }

                        if(y + this.blockOffsets[i][1] <= 0 || y + this.blockOffsets[i][1] >= 21) {
                            blocked = true;
                        }

                        if(!blocked && this.board[this.player][y + this.blockOffsets[i][1]][x + this.blockOffsets[i][0]] != -1) {
                            blocked = true;
                        }
                    }
                }

                for(int step = 0; step < Math.abs(dx); ++step) {
                    if(dx > 0) {
                        ++x;
                    }
                    else {
                        --x;
                    }

                    for(int i = 0; i < 4; ++i) {
                        if(x + this.blockOffsets[i][0] <= 0 || x + this.blockOffsets[i][0] >= 11) {
                            blocked = true;
                        }

                        if(y + this.blockOffsets[i][1] <= 0 || y + this.blockOffsets[i][1] >= 21) {
                            blocked = true;
                        }

                        if(!blocked && this.board[this.player][y + this.blockOffsets[i][1]][x + this.blockOffsets[i][0]] != -1) {
                            blocked = true;
                        }
                    }
                }

                for(int i = 0; i < 4; ++i) {
                    this.board[this.player][this.pieceY + this.blockOffsets[i][1]][this.pieceX + this.blockOffsets[i][0]] = saved[i];
                }

                if(blocked) {
                    return false;
                }

                return true;
            }
            catch(Exception ex) {
                return false;
            }
        }
    }

    /**
     * Moves the piece by dx and dy in one jump with no test, so canMove has to approve the move
     * first. Only a dy of exactly 1 counts toward dropped.
     */
    public void movePiece(int dx, int dy) {
        synchronized(this) {
            byte[] saved = new byte[4];
            for(int i = 0; i < 4; ++i) {
                saved[i] = this.board[this.player][this.pieceY + this.blockOffsets[i][1]][this.pieceX + this.blockOffsets[i][0]];
                this.board[this.player][this.pieceY + this.blockOffsets[i][1]][this.pieceX + this.blockOffsets[i][0]] = -1;
            }

            this.pieceY += dy;
            this.pieceX += dx;
            for(int i = 0; i < 4; ++i) {
                this.board[this.player][this.pieceY + this.blockOffsets[i][1]][this.pieceX + this.blockOffsets[i][0]] = saved[i];
            }

            if(dy == 1) {
                ++this.dropped;
            }
        }
    }

    /**
     * Inserts cells.length / 10 rows at the bottom of the player's board and pushes the rest of
     * the field up. Rows pushed above row 1 are lost.
     */
    public synchronized void addGarbage(byte[] cells, String source) {
        // Cells beyond a multiple of ten are ignored; for example, 25 cells give 2 rows and only
        // the first 20 cells are used.
        int rows = cells.length / 10;
        boolean landed = false;
        // If the piece cannot drop by rows, it is first lowered as far as it goes and then rides
        // up with the field. Otherwise it drops by rows one row at a time, and the field brings it
        // back.
        if(!this.canMove(0, rows)) {
            while(this.canMove(0, 1)) {
                this.movePiece(0, 1);
            }

            landed = true;
        }

        for(int step = 0; !landed && step < rows; ++step) {
            this.movePiece(0, 1);
        }

        synchronized(this) {
            // shift the field up and fill the freed bottom rows with the garbage cells
            for(int row = 1; row <= 20 - rows; ++row) {
                for(int col = 1; col <= 10; ++col) {
                    this.board[this.player][row][col] = this.board[this.player][row + rows][col];
                }
            }

            int pos = 0;
            for(int row = 20 - rows + 1; row <= 20; ++row) {
                for(int col = 1; col <= 10; ++col) {
                    // Garbage values are one above board values, so 0 becomes -1 (empty) and 7
                    // becomes shape id 6.
                    this.board[this.player][row][col] = ((byte)(cells[pos] - 1));
                    ++pos;
                }
            }
        }

        // The piece cells moved up with the field, so pieceY follows them. A piece that had room
        // is back in its old place, on the cells that canMove checked.
        this.dropped -= rows;
        this.pieceY -= rows;
    }

    /**
     * Turns a saveBoard string back into board[target]. Every filled cell becomes 6, so shape ids
     * are not restored. The last two characters set that board's queued shape and rotation. data
     * needs enough characters to cover all 200 cells, or charAt throws.
     */
    public void loadBoard(String data, int target) {
        int pos = 0;
        int bit = 3;
        int repeat = 0;
        synchronized(this) {
            // each character holds five cells; a lowercase letter before a digit repeats that digit
            for(int row = 1; row <= 20; ++row) {
                for(int col = 1; col <= 10; ++col) {
                    byte ch = ((byte)data.charAt(pos));
                    byte value;
                    // A character above 96, a lowercase letter, is a repeat count. pos moves to
                    // the digit after it, and that digit is read again, so 'b' followed by one
                    // digit gives three groups of five cells.
                    if(ch > 96) {
                        repeat = ch - 96;
                        ++pos;
                        value = this.decodeDigit(data.charAt(pos));
                    }
                    else {
                        value = this.decodeDigit(((char)ch));
                    }

                    // bit runs from 3 to 7, so columns 1 to 5 of a row take masks 16, 8, 4, 2 and
                    // 1 from one character, and columns 6 to 10 take them from the next.
                    this.board[target][row][col] = (value & Tetris.bitMasks[bit]) == 0 ? ((byte)-1) : ((byte)6);
                    // After the fifth cell, a pending repeat keeps pos on the same digit. pos
                    // moves on only once repeat is 0.
                    if(bit == 7) {
                        bit = 3;
                        if(repeat > 0) {
                            --repeat;
                        }
                        else {
                            ++pos;
                        }
                    }
                    else {
                        ++bit;
                    }
                }
            }

            this.shapeIds[target] = this.decodeDigit(data.charAt(data.length() - 2));
            this.rotations[target] = this.decodeDigit(data.charAt(data.length() - 1));
        }
    }

    /**
     * Packs the player's board, including the active piece if it is on the board, into 40 five-bit
     * values (one per half row), run-length encodes them, and appends the queued shape and
     * rotation. For an empty board all 40 values are 0, and the output starts "z0l0": 'z' covers
     * 27 groups and 'l' covers 13.
     */
    public String saveBoard() {
        StringBuffer buffer = new StringBuffer();
        byte bit = 3;
        byte value = 0;
        byte previous = -1;
        byte run = 0;
        // packs five cells per character and run-length encodes repeated characters
        for(int row = 1; row <= 20; ++row) {
            for(int col = 1; col <= 10; ++col) {
                if(this.board[this.player][row][col] != -1) {
                    value += Tetris.bitMasks[bit];
                }

                if(bit == 7) {
                    // run counts repeats after the first occurrence and is capped at 26 so the
                    // letter stays between 'a' and 'z'. A value seen k times in a row is written
                    // as the letter for k - 1 followed by the digit, or as the digit alone when k
                    // is 1.
                    if(previous == value && run < 26) {
                        ++run;
                    }
                    else if(run == 0) {
                        if(previous != -1) {
                            buffer.append(((char)this.encodeDigit(previous)));
                        }
                    }
                    else {
                        buffer.append(((char)(run + 96)));
                        buffer.append(((char)this.encodeDigit(previous)));
                        run = 0;
                    }

                    previous = value;
                    bit = 3;
                    value = 0;
                }
                else {
                    ++bit;
                }
            }
        }

        // The last group is still held in previous and run, so it is written out here.
        if(run > 0) {
            buffer.append(((char)(run + 96)));
            buffer.append(((char)this.encodeDigit(previous)));
        }
        else {
            buffer.append(((char)this.encodeDigit(previous)));
        }

        buffer.append(((char)this.encodeDigit(((byte)this.shapeIds[this.player]))));
        buffer.append(((char)this.encodeDigit(((byte)this.rotations[this.player]))));
        return buffer.toString();
    }

    /**
     * Maps 0 to 9 onto '0' to '9' and 10 to 31 onto '@' to 'U', which keeps every encoded value
     * below the lowercase repeat letters. For example, 17 becomes 17 + 54 = 71, which is 'G'.
     */
    public byte encodeDigit(byte digit) {
        return digit <= 9 ? ((byte)(digit + 48)) : ((byte)(digit + 54));
    }

    /**
     * Inverse of encodeDigit: 'G' (71) gives 71 - 54 = 17.
     */
    public byte decodeDigit(char ch) {
        return ch <= '9' ? ((byte)(ch - 48)) : ((byte)(ch - 54));
    }

    public int getLinesCleared() {
        return this.linesCleared;
    }

    /**
     * Returns a 4 by 4 grid of the player's queued next piece, marked at [x - 1][y - 1] from its
     * shapeTable pairs, so the first index is the column offset.
     */
    public boolean[][] getShape() {
        boolean[][] cells = new boolean[4][4];
        for(int i = 0; i < 4; ++i) {
            for(int k = 0; k < 4; ++k) {
                cells[i][k] = false;
            }
        }

        int shapeId = this.shapeIds[this.player];
        int rot = this.rotations[this.player];
        byte x = this.shapeTable[shapeId][rot][0];
        byte y = this.shapeTable[shapeId][rot][1];
        cells[x - 1][y - 1] = true;
        x = this.shapeTable[shapeId][rot][2];
        y = this.shapeTable[shapeId][rot][3];
        cells[x - 1][y - 1] = true;
        x = this.shapeTable[shapeId][rot][4];
        y = this.shapeTable[shapeId][rot][5];
        cells[x - 1][y - 1] = true;
        x = this.shapeTable[shapeId][rot][6];
        y = this.shapeTable[shapeId][rot][7];
        cells[x - 1][y - 1] = true;
        return cells;
    }

    /**
     * Same as getShape, but for the queued piece of the opponent index as newGame, spawnPiece or
     * loadBoard last set it.
     */
    public boolean[][] getOpponentShape() {
        boolean[][] cells = new boolean[4][4];
        for(int i = 0; i < 4; ++i) {
            for(int k = 0; k < 4; ++k) {
                cells[i][k] = false;
            }
        }

        int shapeId = this.shapeIds[this.opponent];
        int rot = this.rotations[this.opponent];
        byte x = this.shapeTable[shapeId][rot][0];
        byte y = this.shapeTable[shapeId][rot][1];
        cells[x - 1][y - 1] = true;
        x = this.shapeTable[shapeId][rot][2];
        y = this.shapeTable[shapeId][rot][3];
        cells[x - 1][y - 1] = true;
        x = this.shapeTable[shapeId][rot][4];
        y = this.shapeTable[shapeId][rot][5];
        cells[x - 1][y - 1] = true;
        x = this.shapeTable[shapeId][rot][6];
        y = this.shapeTable[shapeId][rot][7];
        cells[x - 1][y - 1] = true;
        return cells;
    }

    /**
     * True while the net number of one-row drops since the last spawn is zero.
     */
    public boolean isDone() {
        return this.dropped == 0;
    }
}
