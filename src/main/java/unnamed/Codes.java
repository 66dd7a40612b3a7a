package unnamed;

/**
 * Static image id tables, disabled by default. menuKeys and actionKeys hold the same codes, and
 * the two digit lists differ only in their first entry.
 */
public class Codes {
    public static boolean enabled;
    public static final int[] menuKeys;
    public static final int[] actionKeys;
    public static final int[] digitKeysLeft;
    public static final int[] digitKeysRight;
    public static final int[] hotKeys;
    public static final int[][] rangeKeys;
    public static final int[] extraKeys;
    public static final int[] allKeys;

    static  {
        Codes.enabled = false;
        menuKeys = new int[]{229, 10, 211, 2};
        actionKeys = new int[]{229, 10, 211, 2};
        digitKeysLeft = new int[]{11, 18, 150, 151, 1, 210, 192, 2, 3, 4};
        digitKeysRight = new int[]{10, 18, 150, 151, 1, 210, 192, 2, 3, 4};
        hotKeys = new int[]{11, 819, 210};
        rangeKeys = new int[][]{{800, 801, 809}};
        extraKeys = new int[]{210, 819, 800, 801, 809};
        allKeys = new int[]{1, 2, 3, 4, 7, 10, 11, 18, 229, 150, 151, 210, 800, 801, 809, 192, 211, 819};
    }

    public Codes() {
        super();
    }
}
