/*
 * Pins an anchor point on one sprite to an anchor on another, and when limited also holds their
 * relative angle at its value at load time. step must run before each frame's solve calls: it
 * builds the inverted 2x2 response matrix, the rotated lever arms, the separation bias and, for
 * limited joints, the angular target, all of which solve reads. solve then corrects both sprites'
 * velocity and spin and reports convergence. The static scratch vectors are shared by every joint,
 * so their contents hold only within one call.
 */
package unnamed;

import java.util.Vector;

public final class JointConstraint implements Constraint {
    private Sprite bodyA;
    private Sprite bodyB;
    private FixedVector anchorA;
    private FixedVector anchorB;
    private boolean limited;
    private int restAngle;
    private Matrix2D transform;
    private FixedVector rotatedA;
    private FixedVector rotatedB;
    private FixedVector impulse;
    private int accumulated;
    private long totalMass;
    private FixedVector lastImpulse;
    private static FixedVector scratchA;
    private static FixedVector scratchB;
    private Effect pose;

    static {
        JointConstraint.scratchA = new FixedVector();
        JointConstraint.scratchB = new FixedVector();
    }

    /**
     * Bodies are looked up by groupId in array when one is given; anchors, the limit flag and the
     * rest angle are copied, and per-step state starts fresh.
     */
    private JointConstraint(final JointConstraint jointConstraint, final Sprite[] array) {
        this.transform = new Matrix2D();
        this.rotatedA = new FixedVector();
        this.rotatedB = new FixedVector();
        this.impulse = new FixedVector();
        this.accumulated = 0;
        this.lastImpulse = new FixedVector();
        this.pose = null;
        if (array == null) {
            this.bodyA = jointConstraint.bodyA;
            this.bodyB = jointConstraint.bodyB;
        }
        else {
            this.bodyA = array[jointConstraint.bodyA.groupId];
            this.bodyB = array[jointConstraint.bodyB.groupId];
        }
        this.anchorA = new FixedVector(jointConstraint.anchorA);
        this.anchorB = new FixedVector(jointConstraint.anchorB);
        this.limited = jointConstraint.limited;
        this.restAngle = jointConstraint.restAngle;
        if (jointConstraint.pose != null) {
            this.pose = jointConstraint.pose.copy();
        }
    }

    public final Constraint remap(final Sprite[] array) {
        return new JointConstraint(this, array);
    }

    private JointConstraint() {
        this.transform = new Matrix2D();
        this.rotatedA = new FixedVector();
        this.rotatedB = new FixedVector();
        this.impulse = new FixedVector();
        this.accumulated = 0;
        this.lastImpulse = new FixedVector();
        this.pose = null;
    }

    public static JointConstraint read(final DataReader dataReader, final Vector vector, final Effect behavior) {
        final JointConstraint joint = new JointConstraint();
        joint.bodyA = (Sprite)vector.elementAt(dataReader.readByte());
        joint.anchorA = dataReader.readVec2();
        joint.bodyB = (Sprite)vector.elementAt(dataReader.readByte());
        joint.anchorB = dataReader.readVec2();
        joint.limited = (dataReader.readByte() > 0);
        // The rest angle is taken from the sprites' angles as loaded, so a limited joint holds
        // that initial relative angle.
        joint.restAngle = TrigTable.normalizeAngle(joint.bodyA.angle - joint.bodyB.angle);
        if (dataReader.getHeader() > 1792) {
            dataReader.readString();
            if (behavior != null) {
                joint.pose = behavior.spawn();
            }
        }
        return joint;
    }

    public final void step(final long inverse) {
        final int invMassA = (int)this.bodyA.getInverseMass();
        final int invMassB = (int)this.bodyB.getInverseMass();
        final long invInertiaA = this.bodyA.getInverseInertia();
        final long invInertiaB = this.bodyB.getInverseInertia();
        // Sum of the inverse masses, shifted down by 9 to the scale of the matrix terms.
        final int combinedInvMass = invMassA + invMassB >> 9;
        // Lever arms: each anchor turned a quarter turn, A as (-y, x) and B as (y, -x), then
        // rotated by its own body's transform.
        this.bodyA.getTransform().transformInto(-this.anchorA.y, this.anchorA.x, this.rotatedA);
        this.bodyB.getTransform().transformInto(this.anchorB.y, -this.anchorB.x, this.rotatedB);
        final FixedVector rotatedA = this.rotatedA;
        final FixedVector rotatedB = this.rotatedB;
        // Each diagonal entry is the combined inverse mass plus each arm component squared times
        // that body's inverse inertia; the off-diagonal term is shared, so the matrix is
        // symmetric.
        this.transform.m00 = combinedInvMass + (int)(((rotatedA.x * (long)rotatedA.x >> 12) * invInertiaA + (rotatedB.x * (long)rotatedB.x >> 12) * invInertiaB) >> 21);
        this.transform.m10 = (int)(((rotatedA.x * (long)rotatedA.y >> 12) * invInertiaA + (rotatedB.x * (long)rotatedB.y >> 12) * invInertiaB) >> 21);
        this.transform.m01 = this.transform.m10;
        this.transform.m11 = combinedInvMass + (int)(((rotatedA.y * (long)rotatedA.y >> 12) * invInertiaA + (rotatedB.y * (long)rotatedB.y >> 12) * invInertiaB) >> 21);
        // After inversion solve turns a velocity error into an impulse with one multiply; a zero
        // determinant zeroes the matrix, so solve then applies no impulse.
        this.transform.invert();
        this.bodyA.transformInto(this.anchorA, JointConstraint.scratchA);
        this.bodyB.transformInto(this.anchorB, JointConstraint.scratchB);
        // Bias from the current gap between the two world anchors, taken from A to B, scaled by
        // inverse and then by 1024.
        this.impulse.setDifference(JointConstraint.scratchB, JointConstraint.scratchA);
        this.impulse.scale(inverse);
        this.impulse.scale(1024L);
        if (this.limited) {
            this.totalMass = invInertiaA + invInertiaB;
            // Angular target: the angle error times inverse, shifted down by 12, then taken at
            // 3072/4096 = 0.75; e.g. a scaled error of 4096 gives 3072.
            this.accumulated = (int)((TrigTable.angleDifference(this.restAngle, TrigTable.normalizeAngle(this.bodyA.angle - this.bodyB.angle)) * inverse >> 12) * 3072L >> 12);
        }
    }

    public final boolean solve(final long n) {
        FixedVector point = null;
        // The angle limit goes first: spin difference minus the target, divided by the summed
        // inverse inertia and applied in opposite senses; skipped when that sum is zero.
        if (this.limited && this.totalMass != 0L) {
            final int spinImpulse = (int)(((long)(this.bodyA.spin - this.bodyB.spin) - this.accumulated << 12) / this.totalMass);
            this.bodyA.applySpin(spinImpulse);
            this.bodyB.applySpin(-spinImpulse);
        }
        // The relative velocity of the two anchor points is built next, from each sprite's linear
        // velocity plus its spin acting on its lever arm, then corrected by the bias.
        final FixedVector rotatedA = this.rotatedA;
        final FixedVector rotatedB = this.rotatedB;
        (point = JointConstraint.scratchB).setXY((int)(this.bodyA.velocity.x - (rotatedA.x * (long)this.bodyA.spin >> 24) - this.bodyB.velocity.x - (rotatedB.x * (long)this.bodyB.spin >> 24)), (int)(this.bodyA.velocity.y - (rotatedA.y * (long)this.bodyA.spin >> 24) - this.bodyB.velocity.y - (rotatedB.y * (long)this.bodyB.spin >> 24)));
        point.subtract(this.impulse);
        point.negate(-1);
        // The inverted matrix maps the velocity error to the impulse for bodyA; bodyB receives the
        // opposite one.
        this.transform.transformPointInto(point, JointConstraint.scratchA);
        final FixedVector scratchA = JointConstraint.scratchA;
        this.bodyA.applyVelocity(scratchA);
        this.bodyA.applySpin((int)(((long)scratchA.x * rotatedA.x >> 12) + ((long)scratchA.y * rotatedA.y >> 12)));
        this.bodyB.applySpin((int)(((long)scratchA.x * rotatedB.x >> 12) + ((long)scratchA.y * rotatedB.y >> 12)));
        scratchA.negate(-1);
        this.bodyB.applyVelocity(scratchA);
        scratchA.negate(-1);
        this.lastImpulse.x = scratchA.x;
        this.lastImpulse.y = scratchA.y;
        // Converged once the applied impulse's raw approximate length is below 16.
        return scratchA.approxLengthRaw() < 16;
    }

    public final boolean usesBody(final Sprite body) {
        return this.bodyA == body || this.bodyB == body;
    }
}
