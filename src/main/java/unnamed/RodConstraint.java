/*
 * Keeps two sprite anchors restLength apart along the line joining them. step runs first each
 * frame, finding the unit direction, the lever terms and the scalar denominator energy; with
 * positive stiffness it also applies a spring-like push there and solve does nothing more. With
 * stiffness zero or below the rod is rigid, and solve is called repeatedly, each time applying an
 * impulse along the direction that cancels the relative velocity plus a share of the length error.
 */
package unnamed;

import java.util.Vector;

public final class RodConstraint implements Constraint {
    private Sprite bodyA;
    private Sprite bodyB;
    private FixedVector anchorA;
    private FixedVector anchorB;
    private int restLength;
    private int stiffness;
    private Effect pose;
    private long velocityA;
    private long velocityB;
    private FixedVector direction;
    private int length;
    private FixedVector tempA;
    private FixedVector tempB;
    private long energy;
    private int iterations;
    private static FixedVector scratchA;
    private static FixedVector scratchB;
    private static FixedVector scratchC;

    static {
        RodConstraint.scratchA = new FixedVector();
        RodConstraint.scratchB = new FixedVector();
        RodConstraint.scratchC = new FixedVector();
    }

    /**
     * Bodies are looked up by groupId when array is given; per-step values are not copied and are
     * rebuilt by the next step.
     */
    private RodConstraint(final RodConstraint rodConstraint, final Sprite[] array) {
        this.stiffness = 0;
        this.pose = null;
        this.direction = new FixedVector();
        this.tempA = new FixedVector();
        this.tempB = new FixedVector();
        this.iterations = 0;
        if (array == null) {
            this.bodyA = rodConstraint.bodyA;
            this.bodyB = rodConstraint.bodyB;
        }
        else {
            this.bodyA = array[rodConstraint.bodyA.groupId];
            this.bodyB = array[rodConstraint.bodyB.groupId];
        }
        this.anchorA = new FixedVector(rodConstraint.anchorA);
        this.anchorB = new FixedVector(rodConstraint.anchorB);
        this.restLength = rodConstraint.restLength;
        this.stiffness = rodConstraint.stiffness;
        if (rodConstraint.pose != null) {
            this.pose = rodConstraint.pose.copy();
        }
    }

    public final Constraint remap(final Sprite[] array) {
        return new RodConstraint(this, array);
    }

    private RodConstraint() {
        this.stiffness = 0;
        this.pose = null;
        this.direction = new FixedVector();
        this.tempA = new FixedVector();
        this.tempB = new FixedVector();
        this.iterations = 0;
    }

    public static RodConstraint read(final DataReader dataReader, final Vector vector, final Effect behavior) {
        final RodConstraint rod = new RodConstraint();
        rod.bodyA = (Sprite)vector.elementAt(dataReader.readByte());
        rod.anchorA = dataReader.readVec2();
        rod.bodyB = (Sprite)vector.elementAt(dataReader.readByte());
        rod.anchorB = dataReader.readVec2();
        rod.restLength = dataReader.readFixed();
        rod.stiffness = dataReader.readFixed();
        if (dataReader.getHeader() > 1792) {
            dataReader.readString();
            if (behavior != null) {
                rod.pose = behavior.spawn();
            }
        }
        return rod;
    }

    public final void step(final long inverse) {
        this.bodyA.transformInto(this.anchorA, RodConstraint.scratchB);
        this.bodyB.transformInto(this.anchorB, RodConstraint.scratchC);
        this.direction.setDifference(RodConstraint.scratchC, RodConstraint.scratchB);
        // When the anchors coincide there is no direction, so step returns without refreshing the
        // per-step values.
        this.length = this.direction.approxLength();
        if (this.length == 0) {
            return;
        }
        // Anchor offsets rotated into world orientation, relative to each sprite, used as lever
        // arms.
        this.bodyA.getTransform().transformPointInto(this.anchorA, this.tempA);
        this.bodyB.getTransform().transformPointInto(this.anchorB, this.tempB);
        this.direction.divideFixed(this.length);
        // Lever term: the negated cross product of the unit direction with the arm, in 12-bit
        // fixed point.
        this.velocityA = -((long)this.direction.x * this.tempA.y - (long)this.direction.y * this.tempA.x >> 12);
        this.velocityB = -((long)this.direction.x * this.tempB.y - (long)this.direction.y * this.tempB.x >> 12);

        final int termA = (int)(bodyA.getInverseInertia() * ((velocityA * velocityA) >> 12) >> 12);
        final int termB = (int)(bodyB.getInverseInertia() * ((velocityB * velocityB) >> 12) >> 12);

        // Denominator for the impulse: both inverse masses plus each inverse inertia times its
        // lever term squared.
        this.energy = bodyA.getInverseMass() + termA + bodyB.getInverseMass() + termB;
        if (this.stiffness > 0) {
            // Spring impulse proportional to the length error and divided by inverse; e.g.
            // stiffness 4096, an error of 100 and inverse 4096 give -100.
            final int impulse = -(int)((this.stiffness * (long)(this.restLength - this.length) << 12) / inverse >> 12);
            RodConstraint.scratchA.x = this.direction.x;
            RodConstraint.scratchA.y = this.direction.y;
            RodConstraint.scratchA.scale(impulse);
            this.bodyA.applyRotationalImpulse(RodConstraint.scratchA, this.tempA);
            // Applied to bodyA along the direction at its arm, then reversed for bodyB.
            RodConstraint.scratchA.negate(-1);
            this.bodyB.applyRotationalImpulse(RodConstraint.scratchA, this.tempB);
        }
    }

    public final boolean solve(final long inverse) {
        if (this.stiffness <= 0 && this.energy != 0L) {
            // Relative velocity along the direction, spin terms included, plus a bias of a quarter
            // of the length error scaled by inverse, all divided by energy; e.g. an error of 4096
            // with inverse 4096 adds a bias of 1024.
            final int impulse = -(int)((((long)this.bodyA.velocity.x * this.direction.x + (long)this.bodyA.velocity.y * this.direction.y >> 12) - (this.bodyA.spin * this.velocityA >> 24) - ((long)this.bodyB.velocity.x * this.direction.x + (long)this.bodyB.velocity.y * this.direction.y >> 12) + (this.bodyB.spin * this.velocityB >> 24) + ((1024L * (this.restLength - this.length) >> 12) * inverse >> 12) << 24) / this.energy);
            RodConstraint.scratchA.x = this.direction.x;
            RodConstraint.scratchA.y = this.direction.y;
            RodConstraint.scratchA.scale(impulse);
            this.bodyA.applyRotationalImpulse(RodConstraint.scratchA, this.tempA);
            RodConstraint.scratchA.negate(-1);
            this.bodyB.applyRotationalImpulse(RodConstraint.scratchA, this.tempB);
            // iterations sums the impulses applied.
            this.iterations += impulse;
            // Converged when the impulse magnitude is under 16; spring rods and a zero energy
            // report convergence at once.
            return Math.abs(impulse) < 16;
        }
        return true;
    }

    public final boolean usesBody(final Sprite body) {
        return this.bodyA == body || this.bodyB == body;
    }
}
