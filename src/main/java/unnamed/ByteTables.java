/*
 * Holds two byte tables of 30 entries each, built once when the class loads; the arrays are public
 * and any caller can write into them.
 */
package unnamed;

public final class ByteTables {
    public static final byte[] targetScores;
    public static final byte[] dartCounts;

    static {
        targetScores = new byte[] { 30, 25, 38, 70, 33, 45, 43, 13, 55, 17, 18, 25, 22, 28, 20, 26, 20, 52, 42, 27, 20, 40, 19, 16, 35, 50, 16, 40, 34, 25 };
        dartCounts = new byte[] { 5, 4, 5, 6, 3, 4, 3, 3, 3, 3, 2, 3, 4, 2, 4, 3, 4, 6, 1, 2, 4, 4, 2, 4, 2, 3, 9, 5, 3, 3 };
    }
}
