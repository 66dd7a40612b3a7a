/*
 * Keeps two falling-block playfields, one per player, in a static grid shared by all instances,
 * and moves one active piece on the board chosen by currentPlayer. startGame sets up both boards
 * and a first preview piece, then calls spawnPiece, which makes the preview current and derives
 * the next preview from seed and turnCount. A move or rotation is meant to be tested with canMove
 * or canRotate, which lift the piece's cells, test the target and put them back, and then applied
 * with movePiece or rotate. clearFullLines removes full rows, addGarbageRows pushes rows in from
 * the bottom, and encodeBoard and loadBoard turn a board into a short string and back.
 */
package unnamed;

import java.util.Random;

public class BlockBoard {
  /**
   * Preview piece per player: shape 0 to 6 and rotation 0 to 3, read by spawnPiece, getNextCells
   * and encodeBoard.
   */
  private static final int[] shapes = new int[2];
  private static final int[] rotations = new int[2];
  /**
   * Indexed [player][row][column]: rows 0 and 21 and columns 0 and 11 form a border holding 1, and
   * the 20 by 10 playfield inside holds -1 when empty and another value when filled.
   */
  public static final byte[][][] grid = new byte[2][22][12];
  // Each rotation lists the four cells of a piece as (column, row) pairs
  private static final byte[][][] shapeTable = new byte[][][] {
     { // Shape 0: Straight piece (tetromino I)
     { // Rotation 0
      2, 1, 2, 2, 2, 3, 2, 4 },
      { // Rotation 1
      1, 2, 2, 2, 3, 2, 4, 2 },
      { // Rotation 2
      2, 1, 2, 2, 2, 3, 2, 4 },
      { // Rotation 3
      1, 2, 2, 2, 3, 2, 4, 2 } },
     { // Shape 1: Square piece (tetromino O)
     { // Rotation 0
      /* (1,2),(1,3),(2,2),(2,3) */
      1, 2, 1, 3, 2, 2, 2, 3 },
      { // Same for all rotations
      1, 2, 1, 3, 2, 2, 2, 3 },
      { 1, 2, 1, 3, 2, 2, 2, 3 },
      { 1, 2, 1, 3, 2, 2, 2, 3 } },
     { // Shape 2: T piece (tetromino T)
     { // Rotation 0
      2, 1, 2, 2, 2, 3, 3, 2 },
      { // Rotation 1
      2, 1, 1, 2, 2, 2, 3, 2 },
      { // Rotation 2
      2, 1, 2, 2, 2, 3, 1, 2 },
      { // Rotation 3
      1, 1, 2, 1, 3, 1, 2, 2 } },
     { // Shape 3: L-shaped piece
     { // Rotation 0
      2, 1, 3, 1, 3, 2, 3, 3 },
      { // Rotation 1
      1, 1, 2, 1, 3, 1, 1, 2 },
      { // Rotation 2
      2, 1, 2, 2, 2, 3, 3, 3 },
      { // Rotation 3
      3, 1, 1, 2, 2, 2, 3, 2 } },
     { // Shape 4: the same L-shaped piece, rotations shifted by two
     { // Rotation 0
      2, 1, 2, 2, 2, 3, 3, 3 },
      { // Rotation 1
      3, 1, 1, 2, 2, 2, 3, 2 },
      { // Rotation 2
      2, 1, 3, 1, 3, 2, 3, 3 },
      { // Rotation 3
      1, 1, 2, 1, 3, 1, 1, 2 } },
     { // Shape 5: S piece (tetromino S)
     { // Rotation 0
      1, 1, 1, 2, 2, 2, 2, 3 },
      { // Rotation 1
      1, 2, 2, 1, 2, 2, 3, 1 },
      { // Rotation 2
      1, 1, 1, 2, 2, 2, 2, 3 },
      { // Rotation 3
      1, 2, 2, 1, 2, 2, 3, 1 } },
     { // Shape 6: Z piece (tetromino Z)
     { // Rotation 0
      1, 2, 1, 3, 2, 1, 2, 2 },
      { // Rotation 1
      1, 1, 2, 1, 2, 2, 3, 2 },
      { // Rotation 2
      1, 2, 1, 3, 2, 1, 2, 2 },
      { // Rotation 3
      1, 1, 2, 1, 2, 2, 3, 2 } } };

  /**
   * Grid position of the piece's 4 by 4 box: a cell (column c, row r) lies at row offsetY + r,
   * column offsetX + c, so after spawnPiece sets (3, 0) the cells sit in columns 4 to 7 and rows 1
   * to 4.
   */
  private static int offsetX;
  private static int offsetY;

  private static int shape;
  private static int rotation;

  /**
   * The current piece's four cells as (column, row) pairs copied from shapeTable; every test and
   * move adds offsetX and offsetY to them.
   */
  private static final int[][] cellOffsets = new int[4][2];
  
  /**
   * Raised by clearFullLines by 1, 3, 7 or 15 for 1 to 4 rows removed in one call; reset by
   * startGame.
   */
  private static int linesCleared;
  /**
   * One-row drops of the current piece since spawnPiece, counted by movePiece and lowered by
   * addGarbageRows; noMoves tests it for zero.
   */
  private static int moveCount;

  public void initialize() {
  }
  
  /**
   * Scans from row 20 up; a row is full when all ten playfield cells differ from -1, cells of the
   * active piece included.
   */
  public int clearFullLines() {
    int lineCount = 0;
    for (int row = 20;row >= 1;) {
      int filled = 0;
      for (int col = 1;col <= 10;col++) {
        if (grid[currentPlayer][row][col] != -1) {
          filled++; // Count filled cells in this row
        }
      }
      if (filled == 10) {
        for (int col = 1;col <= 10;col++) {
          grid[currentPlayer][row][col] = -1; // Empty all cells in the filled line
        }
        // Each row from this one up to row 2 takes the row above it, which overwrites the emptied
        // line; row 1 has no row above and is emptied next.
        for (int r = row;r > 1;r--) {
          for (int col = 1;col <= 10;col++) {
            grid[currentPlayer][r][col] = grid[currentPlayer][r - 1][col]; // Shift lines above down
          }
        }
        for (int col = 1;col <= 10;col++) {
          grid[currentPlayer][1][col] = -1; // Clear top row after shifting
        }
        // Cancels the decrement below, so the same index, now holding the row that was above, is
        // tested again and two adjacent full rows are both caught.
        row++; // Re-check the same row since everything shifted down
        lineCount++; // Increment line count
      }
      row--; // Move to the next row up
    }
    // The bonus grows as 2^n - 1: three rows in one call add 7, while zero rows or more than four
    // add nothing.
    switch (lineCount) {
      case 1: linesCleared += 1; break;
      case 2: linesCleared += 3; break;
      case 3: linesCleared += 7; break;
      case 4: linesCleared += 15; break;
      default:
    }
    return lineCount;
  }

  public void startGame() {
    initialize();
    // Fills all of board 0 with 1, then empties the inner 20 by 10 area, leaving a one-cell
    // border; board 1 is set up the same way.
    for (int i = 0; i <= 21; i++) {
      for (int j = 0; j <= 11; j++) {
        grid[0][i][j] = 1; // Set border cells to 1
      }
    }
    for (int i = 1; i <= 20; i++) {
      for (int j = 1; j <= 10; j++) {
        grid[0][i][j] = -1;
      }
    }
    for (int i = 0; i <= 21; i++) {
      for (int j = 0; j <= 11; j++) {
        grid[1][i][j] = 1; // Set border cells to 1
      }
    }
    for (int i = 1; i <= 20; i++) {
      for (int j = 1; j <= 10; j++) {
        grid[1][i][j] = -1;
      }
    }
    linesCleared = 0;
    // turnCount rises by two per preview; with seed 0 and turnCount 0 this gives shape |0 + 5| % 7
    // = 5 and rotation |0 + 6| % 4 = 2.
    shapes[currentPlayer] = Math.abs(seed * 3 + (++turnCount) * 5) % 7;
    rotations[currentPlayer] = Math.abs(seed * 5 + (++turnCount) * 3) % 4;
    spawnPiece();
  }

  public void spawnPiece() {
    offsetX = 3;
    offsetY = 0;
    moveCount = 0;
    // The preview becomes the current piece and a new one is derived; continuing the example,
    // turnCount 3 and 4 give shape 15 % 7 = 1 and rotation 12 % 4 = 0.
    shape=shapes[currentPlayer];
    rotation=rotations[currentPlayer];
    shapes[currentPlayer] = Math.abs(seed * 3 + (++turnCount) * 5) % 7;
    rotations[currentPlayer] = Math.abs(seed * 5 + (++turnCount) * 3) % 4;
    // Writes the shape index into the four cells without testing whether they are free.
    for (int i = 0; i < 4; i++) {
      cellOffsets[i][0] = shapeTable[shape][rotation][i * 2];
      cellOffsets[i][1] = shapeTable[shape][rotation][(i + 1) * 2 - 1];
      grid[currentPlayer][cellOffsets[i][1] + offsetY][cellOffsets[i][0] + offsetX] = (byte) shape;
    }
  }

  /**
   * Returns true only if all four cells of the next rotation, at the current offsets, lie in
   * columns 1 to 10 and rows 1 to 20 and are empty; the grid ends as it began.
   */
  public boolean canRotate() {
    synchronized (this) {
      int nextRotation = rotation;
      if (++nextRotation >= 4) {
        nextRotation = 0;
      }
      byte[] nextShape = shapeTable[shape][nextRotation];
      int td = 0;
      int[][] tempOffsets = new int[4][2];
      byte[] save = new byte[4];

      // The piece's own cells are lifted first so it cannot block itself, and are restored before
      // returning.
      for (int i = 0; i < 4; i++) {
        save[i] = grid[currentPlayer][cellOffsets[i][1] + offsetY][cellOffsets[i][0] + offsetX];
        grid[currentPlayer][cellOffsets[i][1] + offsetY][cellOffsets[i][0] + offsetX] = -1;
      }

      for (int i = 0; i < 4; i++) {
        tempOffsets[i][0] = nextShape[i * 2];
        tempOffsets[i][1] = nextShape[(i + 1) * 2 - 1];

        if (((offsetX + tempOffsets[i][0]) <= 0) || ((offsetX + tempOffsets[i][0]) >= 11)) {
          td = 1;
        }

        if (((offsetY + tempOffsets[i][1]) <= 0) || ((offsetY + tempOffsets[i][1]) >= 21)) {
          td = 1;
        }

        // Skipped once a test has failed, so no cell outside the board is read.
        if (td == 0 && grid[currentPlayer][tempOffsets[i][1] + offsetY][tempOffsets[i][0] + offsetX] != -1) {
          td = 1;
        }
      }

      for (int i = 0; i < 4; i++) {
        grid[currentPlayer][cellOffsets[i][1] + offsetY][cellOffsets[i][0] + offsetX] = save[i];
      }
      save = null;

      return td == 0;
    }
  }

  /**
   * Applies the next rotation without testing and carries the saved cell values into the new
   * cells, so canRotate must pass first or occupied cells are overwritten.
   */
  public void rotate() {    
    synchronized (this) {
      byte[] save = new byte[4];
      for (int i = 0; i < 4; i++) {
        save[i] = grid[currentPlayer][cellOffsets[i][1] + offsetY][cellOffsets[i][0] + offsetX];
        grid[currentPlayer][cellOffsets[i][1] + offsetY][cellOffsets[i][0] + offsetX] = -1;
      }

      if (++rotation >= 4) {
        rotation = 0;
      }

      for (int i = 0; i < 4; i++) {
        cellOffsets[i][0] = shapeTable[shape][rotation][i * 2];
        cellOffsets[i][1] = shapeTable[shape][rotation][(i + 1) * 2 - 1];
        grid[currentPlayer][cellOffsets[i][1] + offsetY][cellOffsets[i][0] + offsetX] = save[i];
      }
      save = null;
    }
  }

  /**
   * Tests one cell at a time, vertical steps first and then horizontal, so a multi-cell move fails
   * if any intermediate position is blocked. Cells are read only while no test has failed, so no
   * step reads past a wall; any exception, such as a piece above the board, reports the move as
   * blocked.
   */
  public boolean canMove(int x, int y) {
    synchronized (this) {
      try {
        int can = 0;
        // The trial position lives in tempX and tempY, leaving offsetX and offsetY untouched.
        int tempX = offsetX;
        int tempY = offsetY;
        byte[] save = new byte[4];
        for (int i = 0; i < 4; i++) {
          save[i] = grid[currentPlayer][cellOffsets[i][1] + offsetY][cellOffsets[i][0] + offsetX];
          grid[currentPlayer][cellOffsets[i][1] + offsetY][cellOffsets[i][0] + offsetX] = -1;
        }
        // Example: canMove(-2, 1) tests one row down, then one and two columns left at that row,
        // and returns false if any of the three positions fails.
        for (int i = 0; i < Math.abs(y); i++) {
          if (y > 0) {
            tempY++;
          } else {
            tempY--;
          }
          for (int k = 0; k < 4; k++) {
            if ((tempX + cellOffsets[k][0]) <= 0 || (tempX + cellOffsets[k][0]) >= 11) {
              can = 1;
            }
            if ((tempY + cellOffsets[k][1]) <= 0 || (tempY + cellOffsets[k][1]) >= 21) {
              can = 1;
            }
            if (can == 0 && grid[currentPlayer][cellOffsets[k][1] + tempY][cellOffsets[k][0] + tempX] != -1) {
              can = 1;
            }
          }
        }
        for (int i = 0; i < Math.abs(x); i++) {
          if (x > 0) {
            tempX++;
          } else {
            tempX--;
          }
          for (int k = 0; k < 4; k++) {
            if ((tempX + cellOffsets[k][0]) <= 0 || (tempX + cellOffsets[k][0]) >= 11) {
              can = 1;
            }
            if ((tempY + cellOffsets[k][1]) <= 0 || (tempY + cellOffsets[k][1]) >= 21) {
              can = 1;
            }
            if (can == 0 && grid[currentPlayer][cellOffsets[k][1] + tempY][cellOffsets[k][0] + tempX] != -1) {
              can = 1;
            }
          }
        }
        for (int i = 0; i < 4; i++) {
          grid[currentPlayer][cellOffsets[i][1] + offsetY][cellOffsets[i][0] + offsetX] = save[i];
        }
        save = null;
        return can == 0;
      } catch (Exception e) {
        return false;
      }
    }
  }

  /**
   * Shifts the piece by x columns and y rows without testing, so canMove must pass first; all old
   * cells are emptied before the new ones are written, so cells shared by both positions keep
   * their value.
   */
  public void movePiece(int x, int y) {
    synchronized (this) {
      int t = 0;
      byte[] save = new byte[4];
      for (int i = 0; i < 4; i++) {
        save[i] = grid[currentPlayer][cellOffsets[i][1] + offsetY][cellOffsets[i][0] + offsetX];
        grid[currentPlayer][cellOffsets[i][1] + offsetY][cellOffsets[i][0] + offsetX] = -1;
      }
      offsetY = offsetY + y;
      offsetX = offsetX + x;
      for (int i = 0; i < 4; i++) {
        grid[currentPlayer][cellOffsets[i][1] + offsetY][cellOffsets[i][0] + offsetX] = save[i];
      }
      // Only a drop of exactly one row counts; addGarbageRows drops one row at a time and then
      // subtracts lineCount.
      if (y == 1) {
        moveCount++;
      }
      save = null;
    }
  }

  public synchronized void addGarbageRows(byte[] garbage, String garbageIds) {
    // Ten bytes make one row, so 20 bytes push two rows in from the bottom.
    int lineCount = garbage.length / 10;
    boolean moved = false;
    // If the piece cannot fall lineCount rows, it is dropped as far as it will go before the board
    // rises. Otherwise it falls lineCount rows one at a time, and the rising board brings it back.
    if (!(moved=canMove(0, lineCount))) {
      while(canMove(0,1)) {
        movePiece(0, 1);
      }
    }
    for (int i = 0; moved && i < lineCount; i++) {
      movePiece(0, 1);
    }
    synchronized(this) {
      // Raises the playfield by lineCount rows; the top lineCount rows are discarded.
      for (int i = 1;i <= 20 - lineCount;i++) {
        for (int j = 1;j <= 10;j++) {
          grid[currentPlayer][i][j] = grid[currentPlayer][i + lineCount][j];
        }
      }
      int k = 0;
      for (int i = 20 - lineCount + 1;i <= 20;i++) {
        for (int j = 1;j <= 10;j++) {
          // Each byte is stored minus one, so 0 becomes an empty cell (-1) and 1 becomes 0.
          grid[currentPlayer][i][j] = (byte) (garbage[k] - 1);
          k++;
        }
      }
    }
    // The piece rose with the board, so offsetY is lowered to match its cells again, and lineCount
    // drops are taken back from moveCount.
    moveCount -= lineCount;
    offsetY -= lineCount;
  }

  // Five cells per character; a lowercase letter repeats the character after it
  public void loadBoard(String boardCode, int player) {
    int ch = 0;
    int cc = 0;
    int bit = 3;
    int run = 0;
    synchronized(this){
      for (int i = 1; i <= 20; i++) {
        for (int j = 1; j <= 10; j++) {
          // bit runs 3 to 7 over bitMasks, so a character's five cells use masks 16, 8, 4, 2 and
          // 1, first cell highest. A lowercase letter sets run to its place in the alphabet and
          // the next character is used run + 1 times: "b5" fills three groups with value 5.
          ch = (byte) boardCode.charAt(cc);
          if (ch>96) {
            run=ch-96;
            ch = charToDigit((boardCode.charAt(++cc)));
          } else {
            ch = charToDigit((char) ch);
          }
          // Filled cells load as 6, so shape indices are not kept.
          grid[player][i][j] = (((ch & bitMasks[bit]) == 0) ? (byte) -1 : (byte) 6);
          if (bit == 7) {
            bit = 3;
            if (run > 0) {
              run--;
            } else {
              cc++;
            }
          } else {
            bit++;
          }
        }
      }
      // The last two characters hold this player's preview shape and rotation.
      shapes[player] = charToDigit(boardCode.charAt(boardCode.length() - 2));
      rotations[player] = charToDigit(boardCode.charAt(boardCode.length() - 1));
    }
  }

  /**
   * Writes the current player's board in the format loadBoard reads. Each five-cell group waits in
   * pc until a different group arrives or run reaches 26, so an empty board gives "z0" for 27
   * groups and "l0" for the last 13, then the preview digits.
   */
  public String encodeBoard() {
    StringBuffer boardCode = new StringBuffer();
    byte bit = 3;
    byte c = 0;
    byte pc = -1;
    byte run = 0;
    for (int i = 1; i <= 20; i++) {
      for (int j = 1; j <= 10; j++) {
        if (grid[currentPlayer][i][j] != -1) {
          c += bitMasks[bit];
        }
        if (bit == 7) {
          // run counts repeats after the first group, so run 1 is written as 'a' and stands for
          // two groups.
          if ((pc == c && run < 26)) {
            run++;
          } else {
            if (run == 0) {
              // pc is -1 only before the first group, when nothing is pending.
              if (pc != -1) {
                boardCode.append((char) (digitToChar(pc)));
              }
            } else {
              boardCode.append((char) (run + 96));
              boardCode.append((char) (digitToChar(pc)));
              run = 0;
            }
          }
          pc = c;
          bit = 3;
          c = 0;
        } else {
          bit++;
        }
      }
    }
    // Flushes the last pending group with any run it has.
    if (run > 0) {
      boardCode.append((char) (run + 96));
      boardCode.append((char) (digitToChar(pc)));
    } else {
      boardCode.append((char) (digitToChar(pc)));
    }
    boardCode.append((char) digitToChar((byte) shapes[currentPlayer]));
    boardCode.append((char) digitToChar((byte) rotations[currentPlayer]));
    return boardCode.toString();
  }

  /**
   * 0 to 9 map to '0' to '9'; larger values add 54, so 10 becomes '@', 11 'A' and 31, the largest
   * five-bit value, 'U', all below the lowercase range used for runs.
   */
  public byte digitToChar(byte b) {
    return (b <= 9 ? ((byte) (b + 48)) : ((byte) (b + 54)));
  }

  public byte charToDigit(char b) {
    return (b <= '9' ? ((byte) (b - 48)) : ((byte) (b - 54)));
  }

  public int getLinesCleared() {
    return linesCleared;
  }

  /**
   * Marks the preview piece in a 4 by 4 array indexed [column - 1][row - 1], since shapeTable
   * coordinates run 1 to 4.
   */
  public boolean[][] getNextCells() {
    boolean[][] cells = new boolean[4][4];
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        cells[i][j] = false;
      }
    }
    int q = shapes[currentPlayer];
    int r = rotations[currentPlayer];
    
    byte xx = shapeTable[q][r][0];
    byte yy = shapeTable[q][r][1];
    cells[xx - 1][yy - 1] = true;
    xx = shapeTable[q][r][2];
    yy = shapeTable[q][r][3];
    cells[xx - 1][yy - 1] = true;
    xx = shapeTable[q][r][4];
    yy = shapeTable[q][r][5];
    cells[xx - 1][yy - 1] = true;
    xx = shapeTable[q][r][6];
    yy = shapeTable[q][r][7];
    cells[xx - 1][yy - 1] = true;
    
    return cells;
  }

  /**
   * Same as getNextCells, for the preview of otherPlayer.
   */
  public boolean[][] getOpponentNextCells() {
    boolean[][] cells = new boolean[4][4];
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        cells[i][j] = false;
      }
    }
    int q = shapes[otherPlayer];
    int r = rotations[otherPlayer];
    
    byte xx = shapeTable[q][r][0];
    byte yy = shapeTable[q][r][1];
    cells[xx - 1][yy - 1] = true;
    xx = shapeTable[q][r][2];
    yy = shapeTable[q][r][3];
    cells[xx - 1][yy - 1] = true;
    xx = shapeTable[q][r][4];
    yy = shapeTable[q][r][5];
    cells[xx - 1][yy - 1] = true;
    xx = shapeTable[q][r][6];
    yy = shapeTable[q][r][7];
    cells[xx - 1][yy - 1] = true;
    
    return cells;
  }

  /**
   * True while the current piece has no counted one-row drop since spawnPiece, or addGarbageRows
   * has brought the count back to zero.
   */
  public boolean noMoves() {
    return moveCount == 0;
  }
  private static final Random random = new Random();
  private static final byte[] bitMasks = new byte[] { (byte) 128, (byte) 64, (byte) 32, (byte) 16, (byte) 8, (byte) 4, (byte) 2, (byte) 1 };
  /**
   * Board index used by every method here except loadBoard, which takes the player as an argument.
   */
  public static int currentPlayer;
  public static int otherPlayer;
  /**
   * Inputs of the preview formula in startGame and spawnPiece.
   */
  public static int seed = 0;
  public static int turnCount = 0;
}
