package unnamed;

// Fixed-point 2D vector.
// Coordinates are 12-bit fixed point values; 4096 represents 1.0.
public final class FixedVector {
    // Fixed-point X and Y components
    public int x = 0;
    public int y = 0;

    // Scratch vectors shared across calls
    // Callers must snapshot results before reusing
    private static FixedVector scratchA = new FixedVector();
    private static FixedVector scratchB = new FixedVector();

    // Unit vector along the X axis
    public static final FixedVector UNIT_X = new FixedVector(4096, 0);

    // Creates the zero vector
    public FixedVector() {
    }

    // Creates a vector from fixed-point components
    public FixedVector(int fixedX, int fixedY) {
        this.x = fixedX;
        this.y = fixedY;
    }

    // Copy constructor
    public FixedVector(FixedVector other) {
        this.x = other.x;
        this.y = other.y;
    }

    // Converts integer world units to fixed point
    public static FixedVector fromInts(int worldX, int worldY) {
        // World values must stay within -524288..524287, or the shift by 12 overflows int.
        return new FixedVector(worldX << 12, worldY << 12);
    }

    // Copies another vector into this one
    public final void set(FixedVector other) {
        this.x = other.x;
        this.y = other.y;
    }

    // Sets both components
    public final void setXY(int fixedX, int fixedY) {
        this.x = fixedX;
        this.y = fixedY;
    }

    // Sets this vector to (a - b)
    public final void setDifference(FixedVector a, FixedVector b) {
        this.x = a.x - b.x;
        this.y = a.y - b.y;
    }

    // Sets x & y scaled by scalar
    public final void setScaled(FixedVector other, long scalar) {
        // The scalar is fixed point, and the product is taken in long before the shift. For
        // example, a scalar of 2048 halves the vector.
        this.x = (int)((scalar * other.x) >> 12);
        this.y = (int)((scalar * other.y) >> 12);
    }

    // true if 2 vectors are equal
    public final boolean equals(Object other) {
        if (!(other instanceof FixedVector)) {
            return false;
        }
        return this.x == ((FixedVector)other).x && this.y == ((FixedVector)other).y;
    }

    // Adds (other * scalar) to this vector
    public final void addScaled(FixedVector other, long scalar) {
        this.x += (int)((scalar * other.x) >> 12);
        this.y += (int)((scalar * other.y) >> 12);
    }

    // Adds scaled raw X and Y components to this vector
    public final void addScaledXY(int rawX, int rawY, long scalar) {
        this.x += (int)((scalar * rawX) >> 12);
        this.y += (int)((scalar * rawY) >> 12);
    }

    // Subtracts another vector from this one
    public final void subtract(FixedVector other) {
        this.x -= other.x;
        this.y -= other.y;
    }

    // Scales both x and y by fixed-point scalar
    public final void scale(long scalar) {
        this.x = (int)((scalar * this.x) >> 12);
        this.y = (int)((scalar * this.y) >> 12);
    }

    // Negates both components (argument ignored)
    public final void negate(int unusedDir) {
        this.x = -this.x;
        this.y = -this.y;
    }

    // Divides both components by a fixed-point divisor
    public final void divideFixed(int divisor) {
        // Divisor 0 throws ArithmeticException. The long shift keeps x << 12 from overflowing
        // before the division.
        this.x = (int)(((long)this.x << 12) / divisor);
        this.y = (int)(((long)this.y << 12) / divisor);
    }

    // Halves both components (argument ignored)
    public final void halve(int unusedDir) {
        // Division rounds toward zero, unlike >> 1: -3 becomes -1.
        this.x = this.x / 2;
        this.y = this.y / 2;
    }

    // Rotates the vector 90 degrees clockwise
    public final void rotate90() {
        int savedX = this.x;
        this.x = this.y;
        this.y = -savedX;
    }

    // Returns the squared length in whole units
    public final int lengthSquaredScaled() {
        // Shifting by 24 gives whole units squared, so (4096,0) gives 1. lengthSquared would give
        // 4096 for the same vector.
        return (int)((this.x * (long)this.x + this.y * (long)this.y) >> 24);
    }

    // Returns the squared length in the normal fixed-point scale
    public final int lengthSquared() {
        return (int)((this.x * (long)this.x + this.y * (long)this.y) >> 12);
    }

    // Approximates magnitude, refined by one Newton step
    public final int approxLength() {
        int absX = this.x < 0 ? -this.x : this.x;
        int absY = this.y < 0 ? -this.y : this.y;
        if (absX < absY) {
            // XOR swap so that absX holds the larger component.
            int swap = absX ^ absY;
            absY = swap ^ absY;
            absX = swap ^ absY;
        }
        // Estimates length as about 0.961*max + 0.398*min.
        int horiz = absY + (absY >> 1);
        // Returns 0 only for the zero vector, which also avoids dividing by zero below.
        if ((horiz = absX - (absX >> 5) - (absX >> 7) + (horiz >> 2) + (horiz >> 6)) == 0) {
            return 0;
        }
        // One Newton step on the square root. For (4096,0), the estimate 3936 refines to
        // (16777216/3936 + 3936) >> 1 = 4099.
        return (int)((this.x * (long)this.x + this.y * (long)this.y) / horiz + horiz) >> 1;
    }

    // Approximates magnitude without refinement
    public final int approxLengthRaw() {
        int absX = this.x < 0 ? -this.x : this.x;
        int absY = this.y < 0 ? -this.y : this.y;
        if (absX < absY) {
            int swap = absX ^ absY;
            absY = swap ^ absY;
            absX = swap ^ absY;
        }
        int horiz = absY + (absY >> 1);
        return absX - (absX >> 5) - (absX >> 7) + (horiz >> 2) + (horiz >> 6);
    }

    // In-place normalization with the refined length
    public final void normalize() {
        int length;
        // The zero vector is left unchanged. Any other vector ends with a length near 4096.
        if ((length = approxLength()) == 0) {
            return;
        }
        this.x = (int)(((long)this.x << 12) / length);
        this.y = (int)(((long)this.y << 12) / length);
    }

    // Faster in-place normalization with approximated length
    public final void normalizeApprox() {
        int length;
        if ((length = approxLengthRaw()) == 0) {
            return;
        }
        this.x = (int)(((long)this.x << 12) / length);
        this.y = (int)(((long)this.y << 12) / length);
    }

    // Cross product of this vector and another
    private long cross(FixedVector other) {
        return (this.x * (long)other.y - this.y * (long)other.x) >> 12;
    }

    // Rotates the vector 90 degrees clockwise and scales it by scalar with a 24-bit shift
    public final void rotateScaled(long cosSin) {
        long savedX = this.x;
        this.x = (int)((cosSin * this.y) >> 24);
        this.y = -(int)((cosSin * savedX) >> 24);
    }

    // true if this vector lies to the left of the segment from start to end
    public final boolean isLeftOf(FixedVector start, FixedVector end) {
        FixedVector.scratchA.setDifference(end, start);
        FixedVector.scratchB.setDifference(this, start);
        // Strictly greater, so a point exactly on the line is not counted as left.
        return (FixedVector.scratchA.x * (long)FixedVector.scratchB.y - FixedVector.scratchA.y * (long)FixedVector.scratchB.x) >> 12 > 0L;
    }

    // Finds the intersection of line segments (a0,a1) and (b0,b1)
    // Writes the midpoint into intersection when a crossing exists
    public static boolean intersectLines(FixedVector a0, FixedVector a1, FixedVector b0, FixedVector b1, FixedVector intersection) {
        FixedVector dirA = FixedVector.scratchA;
        FixedVector dirB = FixedVector.scratchB;

        // (line A direction)
        dirA.setDifference(a1, a0);

        // (line B direction)
        dirB.setDifference(b1, b0);

        // Cross of the two directions; zero means the lines are parallel
        long denom = (dirB.x * (long)dirA.y - dirB.y * (long)dirA.x) >> 12;
        // Parallel or collinear segments, or a zero-length one, give no intersection.
        if (denom == 0L) {
            return false;
        }

        // Edge cross products (a0 x dirA, a0 x dirB shifted by b0)
        long tA = ((a0.x * (long)dirA.y - a0.y * (long)dirA.x) >> 12) - b0.cross(dirA);
        long tB = ((a0.x * (long)dirB.y - a0.y * (long)dirB.x) >> 12) - b0.cross(dirB);

        // Reject if the crossing lies outside either segment
        if ((denom > 0L && (tA < 0L || tA > denom || tB < 0L || tB > denom)) || (denom < 0L && (tA > 0L || tA < denom || tB > 0L || tB < denom))) {
            return false;
        }

        // Average the two parametric intersection points
        intersection.x = (a0.x + (int)((tB * dirA.x) / denom) + (b0.x + (int)((tA * dirB.x) / denom))) / 2;
        intersection.y = (a0.y + (int)((tB * dirA.y) / denom) + (b0.y + (int)((tA * dirB.y) / denom))) / 2;
        return true;
    }

    /**
     * Clamps each component separately to the lower bound.
     */
    public final void atLeast(int limit) {
        this.x = Math.max(this.x, limit);
        this.y = Math.max(this.y, limit);
    }

    public final void atMost(int limit) {
        this.x = Math.min(this.x, limit);
        this.y = Math.min(this.y, limit);
    }

    // Integer part of x, rounded toward zero
    public final int ceilX() {
        if (this.x >= 0) {
            return this.x >> 12;
        }
        // Adding 4095 before the shift rounds negatives toward zero. For example, -6144 (-1.5)
        // gives -1.
        return this.x + 4096 - 1 >> 12;
    }

    // Integer part of y, rounded toward zero
    public final int ceilY() {
        if (this.y >= 0) {
            return this.y >> 12;
        }
        return this.y + 4096 - 1 >> 12;
    }
}
