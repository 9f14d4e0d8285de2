/*
 * A 2x2 fixed-point matrix whose long entries are scaled by 2^shift, with shift 15 unless given;
 * it can be loaded as a rotation from TrigTable, applied to vectors or inverted in place.
 */
package unnamed;

public final class Matrix2D {
    public long m00;
    public long m10;
    public long m01;
    public long m11;
    private int shift;

    public Matrix2D() {
        this.m00 = 0L;
        this.m10 = 0L;
        this.m01 = 0L;
        this.m11 = 0L;
        this.shift = 15;
    }

    public Matrix2D(final int shift) {
        this.m00 = 0L;
        this.m10 = 0L;
        this.m01 = 0L;
        this.m11 = 0L;
        this.shift = shift;
    }

    public Matrix2D(final Matrix2D matrix2D) {
        this.m00 = 0L;
        this.m10 = 0L;
        this.m01 = 0L;
        this.m11 = 0L;
        this.shift = 15;
        this.m00 = matrix2D.m00;
        this.m10 = matrix2D.m10;
        this.m01 = matrix2D.m01;
        this.m11 = matrix2D.m11;
        this.shift = matrix2D.shift;
    }

    public final void copyFrom(final Matrix2D matrix2D) {
        this.m00 = matrix2D.m00;
        this.m10 = matrix2D.m10;
        this.m01 = matrix2D.m01;
        this.m11 = matrix2D.m11;
        this.shift = matrix2D.shift;
    }

    public static Matrix2D identity(final int n) {
        final Matrix2D matrix2D = new Matrix2D();
        matrix2D.setRotation(0);
        return matrix2D;
    }

    public final void setRotation(final int angle) {
        // the cosine entry lies a quarter turn ahead and wraps around the table
        int index;
        // Example: an angle of 1300 << 16 gives cosine index 1702, wrapped to 94.
        if ((index = angle + 26353589 >> 16) > 1608) {
            index -= 1608;
        }
        final short cos = TrigTable.sineTable[index];
        final short sin = TrigTable.sineTable[angle >> 16];
        this.m00 = cos;
        this.m01 = -sin;
        this.m10 = sin;
        this.m11 = cos;
    }

    public final FixedVector transform(final FixedVector point) {
        final FixedVector point2 = new FixedVector();
        final int shift = this.shift;
        // Each product is shifted before summing, so rounding happens per term.
        point2.x = (int)((this.m00 * point.x >> shift) + (this.m01 * point.y >> shift));
        point2.y = (int)((this.m10 * point.x >> shift) + (this.m11 * point.y >> shift));
        return point2;
    }

    public final void transformInto(final int n, final int n2, final FixedVector point) {
        final int shift = this.shift;
        point.x = (int)((this.m00 * n >> shift) + (this.m01 * n2 >> shift));
        point.y = (int)((this.m10 * n >> shift) + (this.m11 * n2 >> shift));
    }

    /**
     * point and point2 must be distinct objects: point2.x is written before point.x is read again
     * for y.
     */
    public final void transformPointInto(final FixedVector point, final FixedVector point2) {
        final int shift = this.shift;
        point2.x = (int)((this.m00 * point.x >> shift) + (this.m01 * point.y >> shift));
        point2.y = (int)((this.m10 * point.x >> shift) + (this.m11 * point.y >> shift));
    }

    public final void invert() {
        final int shift = this.shift;
        final long n;
        // Determinant at the same scale; when it is zero every entry is set to zero instead of
        // dividing.
        if ((n = this.m00 * this.m11 - this.m10 * this.m01 >> shift) == 0L) {
            this.m00 = 0L;
            this.m10 = 0L;
            this.m01 = 0L;
            this.m11 = 0L;
            return;
        }
        // Three XORs swap m00 and m11 without a temporary; negating the off-diagonals completes
        // the adjugate, which is then divided by the determinant.
        this.m00 ^= this.m11;
        this.m11 ^= this.m00;
        this.m00 ^= this.m11;
        this.m10 = -this.m10;
        this.m01 = -this.m01;
        // Example with shift 15: a diagonal of 65536 (2.0) gives determinant 131072 and entries of
        // 16384 (0.5).
        this.m00 = (this.m00 << shift) / n;
        this.m01 = (this.m01 << shift) / n;
        this.m10 = (this.m10 << shift) / n;
        this.m11 = (this.m11 << shift) / n;
    }
}
