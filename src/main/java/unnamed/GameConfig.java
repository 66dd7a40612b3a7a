/*
 * Static tables of integer codes grouped by use; nothing here reads them. softKeysAlt repeats
 * pickerImages, and shortCommandCodes is commandCodes without its first entry.
 */
package unnamed;

public class GameConfig {
  public static boolean enabled = false;
  public static final int[] pickerImages=new int[]{
    229,
    10,
    211,
    2
  };
  public static final int[] softKeysAlt=new int[]{
    229,
    10,
    211,
    2
  };
  public static final int[] commandCodes = new int[]{
    11,
    18,
    150,
    151,
    1,
    210,
    192,
    2,
    3,
    4
  };
  public static final int[] shortCommandCodes = new int[]{
    18,
    150,
    151,
    1,
    210,
    192,
    2,
    3,
    4
  };
  public static final int[] gameImages = new int[]{
    11,
    819,
    210
  };
  public static final int[][] boardImages = new int[][]{
    new int[]{800, 801, 809}
  };
  public static final int[] menuCodes=new int[]{
    210,
    819,
    800,801,809
  };
  /**
   * Holds every code from the tables above, plus 7, 8 and 13.
   */
  public static final int[] allCodes = new int[]{
    1,
    2,
    3,
    4,
    7,
    8,
    10,
    11,
    13,
    18,
    229,

    150,
    151,
    210,
    
    800,
    801,
    809,

    192,
    211,
    819
  };
}
