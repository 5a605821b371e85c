// ========================================================
//  Interpolator — 4x4 transforms in fixed point (1024 = 1),
//  row vectors: a point p becomes p * m.
// ========================================================
public final class Interpolator {

    /**
     * 1024 stands for 1.0, so a product of two values divided by ONE stays in that scale.
     */
    public static final int ONE = 1024;

    // ----------------------------------------------------------
    /** chains two transforms: first a, then b */
    public static int[][] multiply(int[][] a, int[][] b) {
        int[][] c = new int[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // The sum is kept in a long because four products could overflow an int before the
                // division by ONE.
                long sum = 0L;
                for (int k = 0; k < 4; k++) {
                    sum += (long) a[i][k] * b[k][j];
                }
                c[i][j] = (int) (sum / ONE);
            }
        }
        return c;
    }

    // ----------------------------------------------------------
    /** projects the point {x, y, z} to the screen: {x, y} */
    public static int[] project(int[] p, int[][] m) {
        long[] v = new long[4];
        for (int j = 0; j < 4; j++) {
            v[j] = (long) p[0] * m[0][j] + (long) p[1] * m[1][j] + (long) p[2] * m[2][j] + m[3][j];
        }
        // A w at or below zero is replaced by 1, so the division is always defined.
        if (v[3] <= 0L) {
            v[3] = 1L;
        }
        // The perspective divide truncates toward zero.
        return new int[] { (int) (v[0] / v[3]), (int) (v[1] / v[3]) };
    }
}
