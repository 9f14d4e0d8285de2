/*
 * Resolves a contact between two Sprite bodies along a normal held in origin, using one or two
 * contact points. Callers set or reset the geometry (constructors, reset, updateA and optionally
 * updateB), then call computeForces once to build effective masses, restitution targets and
 * penalty biases. After that, solveIteration is called repeatedly: it accumulates clamped normal
 * impulses in lambda and, when Level.flags allow it, friction impulses in lambdaCache.
 * computeAdvance runs a separate penalty pass through the bodies' slip methods, and applyAll
 * re-applies the stored impulses as a warm start. All instances share the static scratch vectors,
 * so their contents only hold within a single method call.
 */
package unnamed;

public final class ContactConstraint
{
    Sprite bodyA;
    /**
     * Passed in by the caller; stored by the first constructor and by reset, but not read by any
     * method here.
     */
    int offsetA;
    Sprite bodyB;
    int offsetB;
    
    /**
     * Contact normal. The second constructor divides it by its approximate length; the first
     * constructor and reset copy it as given.
     */
    private FixedVector origin;
    /**
     * origin turned by 90 degrees. Friction impulses from lambdaCache are applied along this
     * direction.
     */
    private FixedVector originSnapshot;
    /**
     * World position of the first contact point, as placed by updateA.
     */
    FixedVector deltaA;
    FixedVector deltaB;
    /**
     * Signed distance of the first point along origin. A negative value switches on the penalty
     * bias and holds the restitution target in carriedA.
     */
    private int phaseA;
    private int phaseB;
    
    /**
     * Accumulated normal impulse, with x for the first point and y for the second. It is kept at
     * zero or above, so the contact only pushes.
     */
    private FixedVector lambda;
    /**
     * Accumulated friction impulse per point, kept within plus or minus friction times the
     * matching lambda component.
     */
    private FixedVector lambdaCache;
    /**
     * Restitution velocity target per point, added to the target velocity in each solveIteration.
     */
    private FixedVector appliedA;
    /**
     * Holds a restitution target computed while the phase was negative, so that a later
     * computeForces can reuse it instead of recomputing it.
     */
    private FixedVector carriedA;
    /**
     * Velocity bias per point. computeForces writes it when the phase is negative, and
     * applyPenalty writes it when the error exceeds 256.
     */
    private FixedVector penalty;
    /**
     * Accumulated impulse of the computeAdvance pass, cleared by applyPenalty.
     */
    private FixedVector penaltyCache;
    private static FixedVector scratchImpulse;
    
    /**
     * Set to true by both constructors and by resetFlags. No method here reads it.
     */
    boolean needsUpdate;
    /**
     * True until updateB adds a second point. computeForces also sets it back to true when the
     * two-point mass matrix is ill-conditioned.
     */
    private boolean singleSided;
    /**
     * Set by markStalled. It makes solveIteration return at once until resetFlags clears it.
     */
    private boolean solved;
    
    /**
     * Offsets of the first contact point from bodyA.position and from bodyB.position. pointA2 and
     * pointB2 hold the same offsets for the second point.
     */
    private FixedVector pointA;
    private FixedVector pointB;
    private FixedVector pointA2;
    private FixedVector pointB2;
    
    /**
     * Normal effective mass: m00 for the first point, m11 for the second, and m10/m01 for the
     * coupling between them.
     */
    private Matrix2D effectiveMass;
    /**
     * Inverse of effectiveMass. It is refreshed only when the two-point system passes the
     * conditioning test.
     */
    private Matrix2D massHistory;
    /**
     * Tangential effective mass per point, used as the divisor for friction impulses.
     */
    private FixedVector bias;
    /**
     * Combined friction coefficient, in the same 12-bit fixed point as the shapes' coefficients.
     */
    private int friction;
    private static FixedVector scratchVector;
    private static FixedVector scratch;
    private static FixedVector relVelocityA;
    private static FixedVector relVelocityB;
    private static FixedVector tangentA;
    private static FixedVector tangentB;
    private static FixedVector contactVecA;
    private static FixedVector contactVecB;
    private static FixedVector tempVec;
    private static FixedVector normalA;
    private static FixedVector normalB;
    private static FixedVector limitA;
    private static FixedVector lastDeltaA;
    private static FixedVector lastDeltaB;
    private static FixedVector clampScratch;
    private static FixedVector[] scratchPoints;

    /**
     * Builds a contact from a normal given as is, plus two per-body offsets. Contact points still
     * have to be set through updateA or updateB.
     */
    protected ContactConstraint(FixedVector initialOrigin, Sprite firstBody, int firstOffset, Sprite secondBody, int secondOffset) {
        this.origin = new FixedVector();
        this.originSnapshot = new FixedVector();
        this.deltaA = new FixedVector();
        this.deltaB = new FixedVector();
        this.phaseA = 0;
        this.phaseB = 0;
        this.lambda = new FixedVector();
        this.lambdaCache = new FixedVector();
        this.appliedA = new FixedVector();
        this.carriedA = new FixedVector();
        this.penalty = new FixedVector();
        this.penaltyCache = new FixedVector();
        this.needsUpdate = true;
        this.singleSided = true;
        this.solved = false;
        this.pointA = new FixedVector();
        this.pointB = new FixedVector();
        this.pointA2 = new FixedVector();
        this.pointB2 = new FixedVector();
        this.effectiveMass = new Matrix2D(24);
        this.massHistory = new Matrix2D(24);
        this.bias = new FixedVector();
        this.friction = 0;
        this.bodyA = firstBody;
        this.bodyB = secondBody;
        this.offsetA = firstOffset;
        this.offsetB = secondOffset;
        this.origin.set(initialOrigin);
        this.originSnapshot.set(this.origin);
        this.originSnapshot.rotate90();
        // Product of the two coefficients in 12-bit fixed point. For example, 2048 * 2048 >> 12 =
        // 1024, so 0.5 times 0.5 gives 0.25.
        this.friction = firstBody.shape.friction * secondBody.shape.friction >> 12;
    }
    
    /**
     * Derives the normal from point minus direction and normalizes it. Its length becomes the
     * first phase, and updateA then places the first contact point.
     */
    protected ContactConstraint(FixedVector point, FixedVector direction, Sprite firstBody, Sprite secondBody) {
        this.origin = new FixedVector();
        this.originSnapshot = new FixedVector();
        this.deltaA = new FixedVector();
        this.deltaB = new FixedVector();
        this.phaseA = 0;
        this.phaseB = 0;
        this.lambda = new FixedVector();
        this.lambdaCache = new FixedVector();
        this.appliedA = new FixedVector();
        this.carriedA = new FixedVector();
        this.penalty = new FixedVector();
        this.penaltyCache = new FixedVector();
        this.needsUpdate = true;
        this.singleSided = true;
        this.solved = false;
        this.pointA = new FixedVector();
        this.pointB = new FixedVector();
        this.pointA2 = new FixedVector();
        this.pointB2 = new FixedVector();
        this.effectiveMass = new Matrix2D(24);
        this.massHistory = new Matrix2D(24);
        this.bias = new FixedVector();
        this.friction = 0;
        this.bodyA = firstBody;
        this.bodyB = secondBody;
        this.origin.set(point);
        this.origin.subtract(direction);
        this.phaseA = this.origin.approxLength();
        this.origin.divideFixed(this.phaseA);
        // isPenalty is true, so deltaA becomes point plus origin scaled by that length, and pointB
        // is measured from point itself.
        this.updateA(point, this.phaseA, true);
        this.originSnapshot.set(this.origin);
        this.originSnapshot.rotate90();
        this.friction = firstBody.shape.friction * secondBody.shape.friction >> 12;
    }
    
    /**
     * Reuses this object for a new pair of bodies. Accumulated impulses are kept; clearCaches
     * zeroes them.
     */
    public final void reset(FixedVector newOrigin, Sprite newBodyA, int newOffsetA, Sprite newBodyB, int newOffsetB) {
        this.origin.set(newOrigin);
        this.originSnapshot.set(this.origin);
        this.originSnapshot.rotate90();
        this.bodyA = newBodyA;
        this.bodyB = newBodyB;
        this.offsetA = newOffsetA;
        this.offsetB = newOffsetB;
        this.friction = this.bodyA.shape.friction * this.bodyB.shape.friction >> 12;
    }
    
    /**
     * Returns the contact to single-point, unsolved state. After this, a second point must be
     * added again through updateB.
     */
    public final void resetFlags() {
        this.needsUpdate = true;
        this.singleSided = true;
        this.solved = false;
    }
    
    /**
     * Besides the flags, zeroes every accumulated impulse and target, so the next applyAll applies
     * nothing for this contact.
     */
    public final void clearCaches() {
        this.resetFlags();
        this.lambda.setXY(0, 0);
        this.lambdaCache.setXY(0, 0);
        this.appliedA.setXY(0, 0);
        this.carriedA.setXY(0, 0);
        this.penalty.setXY(0, 0);
        this.penaltyCache.setXY(0, 0);
    }
    
    /**
     * Places the first contact point. The two bodies' witness points are set phase apart along
     * origin. Without isPenalty, position is bodyA's point and bodyB's point lies phase back along
     * origin. With isPenalty, position is bodyB's point and bodyA's point lies phase forward.
     * scratchVector is shared and overwritten.
     */
    public final void updateA(FixedVector position, int phase, boolean isPenalty) {
        this.phaseA = phase;
        if (!isPenalty) {
            this.deltaA.x = position.x;
            this.deltaA.y = position.y;
            this.pointA.setDifference(this.deltaA, this.bodyA.position);
            ContactConstraint.scratchVector.set(this.deltaA);
            ContactConstraint.scratchVector.addScaled(this.origin, -this.phaseA);
            this.pointB.setDifference(ContactConstraint.scratchVector, this.bodyB.position);
        }
        else {
            ContactConstraint.scratchVector.set(position);
            ContactConstraint.scratchVector.addScaled(this.origin, this.phaseA);
            this.deltaA.x = ContactConstraint.scratchVector.x;
            this.deltaA.y = ContactConstraint.scratchVector.y;
            this.pointA.setDifference(ContactConstraint.scratchVector, this.bodyA.position);
            this.pointB.setDifference(position, this.bodyB.position);
        }
    }
    
    /**
     * Same placement as updateA, but for the second point. It also turns on two-point solving.
     */
    public final void updateB(FixedVector position, int phase, boolean isPenalty) {
        this.phaseB = phase;
        if (!isPenalty) {
            this.deltaB.x = position.x;
            this.deltaB.y = position.y;
            this.pointA2.setDifference(this.deltaB, this.bodyA.position);
            ContactConstraint.scratchVector.set(this.deltaB);
            ContactConstraint.scratchVector.addScaled(this.origin, -this.phaseB);
            this.pointB2.setDifference(ContactConstraint.scratchVector, this.bodyB.position);
        }
        else {
            ContactConstraint.scratchVector.set(position);
            ContactConstraint.scratchVector.addScaled(this.origin, this.phaseB);
            this.deltaB.x = ContactConstraint.scratchVector.x;
            this.deltaB.y = ContactConstraint.scratchVector.y;
            this.pointA2.setDifference(ContactConstraint.scratchVector, this.bodyA.position);
            this.pointB2.setDifference(position, this.bodyB.position);
        }
        this.singleSided = false;
    }
    
    /**
     * Must run after the contact points are set and before solveIteration, since it fills
     * effectiveMass, massHistory, bias, appliedA and penalty from the current body state. dt
     * scales the restitution threshold and the penalty velocity.
     */
    protected final void computeForces(long dt) {
        final long invMassA = this.bodyA.getInverseMass();
        final long invMassB = this.bodyB.getInverseMass();
        final long invInertiaA = this.bodyA.getInverseInertia();
        final long invInertiaB = this.bodyB.getInverseInertia();
        // Products of two fixed-point values are shifted right by 12 throughout, which keeps 12
        // fractional bits.
        final int combinedInvMass = (int) (invMassA + invMassB);
        // The cross product of each offset with the normal gives the lever arm that rotation adds
        // to the normal effective mass.
        final long crossA1 = (long)this.pointA.x * this.origin.y - (long)this.pointA.y * this.origin.x >> 12;
        final long crossB1 = (long)this.pointB.x * this.origin.y - (long)this.pointB.y * this.origin.x >> 12;
        this.effectiveMass.m00 = combinedInvMass + ((crossA1 * crossA1 >> 12) * invInertiaA + (crossB1 * crossB1 >> 12) * invInertiaB >> 12);
        this.bias.x = combinedInvMass;
        // |r|^2 minus (r x n)^2 equals (r . n)^2, the lever arm about the tangent. bias.x is
        // therefore the tangential effective mass of the first point.
        this.bias.x += (int)((invInertiaA * ((((long)this.pointA.x * this.pointA.x + (long)this.pointA.y * this.pointA.y >> 12) - (crossA1 * crossA1 >> 12)) >> 12) + (invInertiaB * ((((long)this.pointB.x * this.pointB.x + (long)this.pointB.y * this.pointB.y >> 12) - (crossB1 * crossB1 >> 12)) >> 12))));
        if (!this.singleSided) {
            final long crossA2 = (long)this.pointA2.x * this.origin.y - (long)this.pointA2.y * this.origin.x >> 12;
            final long crossB2 = (long)this.pointB2.x * this.origin.y - (long)this.pointB2.y * this.origin.x >> 12;
            this.effectiveMass.m10 = combinedInvMass + ((crossA1 * crossA2 >> 12) * invInertiaA + (crossB1 * crossB2 >> 12) * invInertiaB >> 12);
            this.effectiveMass.m01 = this.effectiveMass.m10;
            this.effectiveMass.m11 = combinedInvMass + ((crossA2 * crossA2 >> 12) * invInertiaA + (crossB2 * crossB2 >> 12) * invInertiaB >> 12);
            // Determinant of the symmetric 2x2 matrix. The comparison below is made in the same >>
            // 24 scale.
            final long det = (this.effectiveMass.m00 * this.effectiveMass.m11 >> 24) - (this.effectiveMass.m01 * this.effectiveMass.m01 >> 24);
            // an ill-conditioned two-point system falls back to a single contact point
            if ((this.effectiveMass.m00 * this.effectiveMass.m00 >> 24) > 30L * det) {
                this.singleSided = true;
            }
            else {
                // Inverted in a copy so that effectiveMass stays the forward matrix that
                // solveIteration multiplies by lambda.
                this.massHistory.copyFrom(this.effectiveMass);
                this.massHistory.invert();
            }
            this.bias.y = combinedInvMass;
            this.bias.y += (int)((invInertiaA * ((((long)this.pointA2.x * this.pointA2.x + (long)this.pointA2.y * this.pointA2.y >> 12) - (crossA2 * crossA2 >> 12)) >> 12) + (invInertiaB * ((((long)this.pointB2.x * this.pointB2.x + (long)this.pointB2.y * this.pointB2.y >> 12) - (crossB2 * crossB2 >> 12)) >> 12))));
        }
        final int restitution = this.bodyA.shape.restitution * this.bodyB.shape.restitution >> 12;
        this.bodyA.computeOffsetInto(this.pointA, ContactConstraint.contactVecA);
        this.bodyB.computeOffsetInto(this.pointB, ContactConstraint.contactVecB);
        ContactConstraint.relVelocityA.setDifference(ContactConstraint.contactVecA, ContactConstraint.contactVecB);
        // Negative of the relative value along the normal, i.e. the approaching speed.
        final long baseImpulse = -((long)ContactConstraint.relVelocityA.x * this.origin.x + (long)ContactConstraint.relVelocityA.y * this.origin.y >> 12);
        // A target carried over from a negative-phase step takes priority over a fresh one.
        if (this.carriedA.x != 0) {
            this.appliedA.x = this.carriedA.x;
        }
        else {
            this.appliedA.x = (int)(restitution * baseImpulse >> 12);
        }
        this.carriedA.x = 0;
        // While the phase is negative, the target is stored in carriedA and not used now. It is
        // reused once the phase is zero or above.
        if (this.phaseA < 0) {
            this.carriedA.x = this.appliedA.x;
        }
        // Targets below 256 * dt >> 12 are dropped; for dt = 4096 the cut is 256, for dt = 2048 it
        // is 128.
        if (this.appliedA.x < 256L * dt >> 12 || this.phaseA < 0) {
            this.appliedA.x = 0;
        }
        if (!this.singleSided) {
            this.bodyA.computeOffsetInto(this.pointA2, ContactConstraint.contactVecA);
            this.bodyB.computeOffsetInto(this.pointB2, ContactConstraint.contactVecB);
            ContactConstraint.relVelocityB.setDifference(ContactConstraint.contactVecA, ContactConstraint.contactVecB);
            final long baseImpulse2 = -((long)ContactConstraint.relVelocityB.x * this.origin.x + (long)ContactConstraint.relVelocityB.y * this.origin.y >> 12);
            if (this.carriedA.y != 0) {
                this.appliedA.y = this.carriedA.y;
            }
            else {
                this.appliedA.y = (int)(restitution * baseImpulse2 >> 12);
            }
            this.carriedA.y = 0;
            if (this.phaseB < 0) {
                this.carriedA.y = this.appliedA.y;
            }
            if (this.appliedA.y < 256L * dt >> 12 || this.phaseB < 0) {
                this.appliedA.y = 0;
            }
        }
        // Example: phaseA = -512 and dt = 4096 give (-768 * 4096) >> 12 = -768.
        if (this.phaseA < 0) {
            final long velPenaltyA = this.phaseA - 256;
            this.penalty.x = (int)(velPenaltyA * dt >> 12);
        }
        else {
            this.penalty.x = 0;
        }
        // penalty.y is only written for two-point contacts, and it is only read when singleSided
        // is false.
        if (!this.singleSided) {
            if (this.phaseB < 0) {
                final long velPenaltyB = this.phaseB - 256;
                this.penalty.y = (int)(velPenaltyB * dt >> 12);
            }
            else {
                this.penalty.y = 0;
            }
        }
    }
    
    /**
     * Recomputes the penalty bias from the separation predicted after scaling the bodies' current
     * relative values by amount. This overwrites what computeForces wrote into penalty.
     */
    protected final void applyPenalty(int amount, long dt) {
        final FixedVector mapA = ContactConstraint.contactVecA;
        final FixedVector mapB = ContactConstraint.contactVecB;
        final FixedVector temp = ContactConstraint.tempVec;
        this.bodyA.computeOffsetInto(this.pointA, mapA);
        this.bodyB.computeOffsetInto(this.pointB, mapB);
        temp.setDifference(mapA, mapB);
        temp.scale(amount);
        // Projected change along origin, subtracted from the phase.
        int error = this.phaseA - (int)((long)temp.x * this.origin.x + (long)temp.y * this.origin.y >> 12);
        if (error > 256) {
            // Half of the excess over 256: for error = 768, (512 << 11) >> 12 = 256, and with dt =
            // 4096 the penalty is 256.
            final long velPenaltyA = (long)(error - 256) << 11 >> 12;
            this.penalty.x = (int)(velPenaltyA * dt >> 12);
        }
        else {
            this.penalty.x = 0;
        }
        if (!this.singleSided) {
            this.bodyA.computeOffsetInto(this.pointA2, mapA);
            this.bodyB.computeOffsetInto(this.pointB2, mapB);
            temp.setDifference(mapA, mapB);
            temp.scale(amount);
            error = this.phaseB - (int)((long)temp.x * this.origin.x + (long)temp.y * this.origin.y >> 12);
            if (error > 256) {
                final long velPenaltyB = (long)(error - 256) << 11 >> 12;
                this.penalty.y = (int)(velPenaltyB * dt >> 12);
            }
            else {
                this.penalty.y = 0;
            }
        }
        // Clears the accumulated penalty impulse so that computeAdvance starts again from zero.
        this.penaltyCache.setXY(0, 0);
    }
    
    /**
     * Runs one velocity iteration: a clamped normal impulse, then optional friction. It returns
     * true once the change in the normal impulse is below 16 in each component, or at once if
     * markStalled has marked the contact. The friction change is not part of this test.
     */
    protected final boolean solveIteration() {
        if (this.solved) {
            return true;
        }
        final Sprite bodyA = this.bodyA;
        final Sprite bodyB = this.bodyB;
        final FixedVector origin = this.origin;
        final FixedVector lambda = this.lambda;
        bodyA.computeOffsetInto(this.pointA, ContactConstraint.contactVecA);
        bodyB.computeOffsetInto(this.pointB, ContactConstraint.contactVecB);
        ContactConstraint.relVelocityA.setDifference(ContactConstraint.contactVecA, ContactConstraint.contactVecB);
        if (!this.singleSided) {
            bodyA.computeOffsetInto(this.pointA2, ContactConstraint.contactVecA);
            bodyB.computeOffsetInto(this.pointB2, ContactConstraint.contactVecB);
            ContactConstraint.relVelocityB.setDifference(ContactConstraint.contactVecA, ContactConstraint.contactVecB);
        }
        if (this.singleSided) {
            ContactConstraint.normalA.x = lambda.x;
            // Adds ((approach speed + restitution target + penalty) << 24) / m00 to the running
            // total. The clamp below keeps the total at zero or above, and only the real change is
            // applied.
            lambda.x += (int)((((long)(-ContactConstraint.relVelocityA.x) * origin.x + (long)(-ContactConstraint.relVelocityA.y) * origin.y >> 12) + this.appliedA.x + this.penalty.x << 24) / this.effectiveMass.m00);
            lambda.x = Math.max(lambda.x, 0);
            ContactConstraint.limitA.x = lambda.x - ContactConstraint.normalA.x;
            ContactConstraint.limitA.y = 0;
            this.applyCorrection(ContactConstraint.limitA, origin);
        }
        else {
            // Two-point block solve: b = target velocities plus effectiveMass times the current
            // lambda, and the new lambda is massHistory times b.
            final FixedVector totalVelocity = ContactConstraint.scratchImpulse;
            totalVelocity.x = -(int)((long)ContactConstraint.relVelocityA.x * origin.x + (long)ContactConstraint.relVelocityA.y * origin.y >> 12);
            totalVelocity.y = -(int)((long)ContactConstraint.relVelocityB.x * origin.x + (long)ContactConstraint.relVelocityB.y * origin.y >> 12);
            totalVelocity.x += this.appliedA.x;
            totalVelocity.y += this.appliedA.y;
            totalVelocity.x += this.penalty.x;
            totalVelocity.y += this.penalty.y;
            this.effectiveMass.transformPointInto(lambda, ContactConstraint.contactVecA);
            totalVelocity.x += ContactConstraint.contactVecA.x;
            totalVelocity.y += ContactConstraint.contactVecA.y;
            this.massHistory.transformPointInto(totalVelocity, ContactConstraint.normalB);
            // negative impulses are not allowed: try each point alone, then none
            if (ContactConstraint.normalB.x < 0 || ContactConstraint.normalB.y < 0) {
                ContactConstraint.normalB.x = (int)(((long)totalVelocity.x << 24) / this.effectiveMass.m00);
                ContactConstraint.normalB.y = 0;
                // First point alone: x1 = b1 / m00. This is accepted only if the second point's
                // resulting velocity, x1 * m10 - b2, is not negative.
                if (ContactConstraint.normalB.x < 0 || (int)(ContactConstraint.normalB.x * this.effectiveMass.m10 >> 24) - totalVelocity.y < 0) {
                    ContactConstraint.normalB.x = 0;
                    ContactConstraint.normalB.y = (int)(((long)totalVelocity.y << 24) / this.effectiveMass.m11);
                    if (ContactConstraint.normalB.y < 0 || (int)(ContactConstraint.normalB.y * this.effectiveMass.m01 >> 24) - totalVelocity.x < 0) {
                        ContactConstraint.normalB.x = 0;
                        ContactConstraint.normalB.y = 0;
                    }
                }
            }
            // Applies only the difference from the previous totals, then stores the new totals.
            ContactConstraint.limitA.setDifference(ContactConstraint.normalB, lambda);
            this.applyCorrection(ContactConstraint.limitA, origin);
            lambda.x = ContactConstraint.normalB.x;
            lambda.y = ContactConstraint.normalB.y;
        }
        // Friction runs only when the low two bits of Level.flags equal 2 and there is a
        // coefficient and a non-zero tangential mass to divide by.
        if ((Level.flags & 0x3) == 0x2 && this.friction != 0 && this.bias.x != 0) {
            final FixedVector positionDelta = this.originSnapshot;
            final FixedVector lambdaC = this.lambdaCache;
            // The friction limit per point is friction times that point's current normal impulse.
            ContactConstraint.tempVec.setScaled(lambda, this.friction);
            ContactConstraint.normalA.x = lambdaC.x;
            ContactConstraint.normalA.y = lambdaC.y;
            if (this.phaseA >= 0) {
                bodyA.computeOffsetInto(this.pointA, ContactConstraint.contactVecA);
                bodyB.computeOffsetInto(this.pointB, ContactConstraint.contactVecB);
                ContactConstraint.relVelocityA.setDifference(ContactConstraint.contactVecA, ContactConstraint.contactVecB);
                // The tangential value comes from crossing the relative value with origin. It is
                // divided by the tangential mass bias.x, and the total is then clamped to plus or
                // minus the limit.
                lambdaC.x -= (int)(((long)ContactConstraint.relVelocityA.x * origin.y - (long)ContactConstraint.relVelocityA.y * origin.x >> 12 << 24) / this.bias.x);
                if (lambdaC.x < -ContactConstraint.tempVec.x) {
                    lambdaC.x = -ContactConstraint.tempVec.x;
                }
                if (lambdaC.x > ContactConstraint.tempVec.x) {
                    lambdaC.x = ContactConstraint.tempVec.x;
                }
                ContactConstraint.clampScratch.x = lambdaC.x - ContactConstraint.normalA.x;
            }
            else {
                ContactConstraint.clampScratch.x = 0;
                lambdaC.x = 0;
            }
            if (!this.singleSided) {
                if (this.phaseB >= 0) {
                    bodyA.computeOffsetInto(this.pointA2, ContactConstraint.contactVecA);
                    bodyB.computeOffsetInto(this.pointB2, ContactConstraint.contactVecB);
                    ContactConstraint.relVelocityB.setDifference(ContactConstraint.contactVecA, ContactConstraint.contactVecB);
                    lambdaC.y -= (int)(((long)ContactConstraint.relVelocityB.x * origin.y - (long)ContactConstraint.relVelocityB.y * origin.x >> 12 << 24) / this.bias.y);
                    if (lambdaC.y < -ContactConstraint.tempVec.y) {
                        lambdaC.y = -ContactConstraint.tempVec.y;
                    }
                    if (lambdaC.y > ContactConstraint.tempVec.y) {
                        lambdaC.y = ContactConstraint.tempVec.y;
                    }
                    ContactConstraint.clampScratch.y = lambdaC.y - ContactConstraint.normalA.y;
                }
                else {
                    ContactConstraint.clampScratch.y = 0;
                    lambdaC.y = 0;
                }
            }
            // Applies the friction change along the rotated normal.
            this.applyCorrection(ContactConstraint.clampScratch, positionDelta);
        }
        // limitA.y is zero in the single-point case, so only the first point decides convergence
        // there.
        return Math.abs(ContactConstraint.limitA.x) < 16 && Math.abs(ContactConstraint.limitA.y) < 16;
    }
    
    /**
     * Separate penalty pass using the bodies' slip methods. It returns 0 with no work when neither
     * point has a penalty bias. Otherwise it returns the approximate size of the impulse change,
     * which the caller can use as a measure of progress.
     */
    protected final int computeAdvance() {
        if (this.penalty.x == 0 && (this.singleSided || this.penalty.y == 0)) {
            return 0;
        }
        final FixedVector deltaA = ContactConstraint.lastDeltaA;
        final FixedVector deltaB = ContactConstraint.lastDeltaB;
        final FixedVector velA = ContactConstraint.tangentA;
        final FixedVector velB = ContactConstraint.tangentB;
        final FixedVector lambdaP = this.penaltyCache;
        this.bodyA.computeSlipInto(this.pointA, ContactConstraint.contactVecA);
        this.bodyB.computeSlipInto(this.pointB, ContactConstraint.contactVecB);
        velA.setDifference(ContactConstraint.contactVecA, ContactConstraint.contactVecB);
        if (!this.singleSided) {
            this.bodyA.computeSlipInto(this.pointA2, ContactConstraint.contactVecA);
            this.bodyB.computeSlipInto(this.pointB2, ContactConstraint.contactVecB);
            velB.setDifference(ContactConstraint.contactVecA, ContactConstraint.contactVecB);
        }
        deltaA.x = lambdaP.x;
        // Same clamped accumulation as the single-point normal step, but with only the penalty as
        // target, kept in penaltyCache.
        lambdaP.x += (int)((((long)(-velA.x) * this.origin.x + (long)(-velA.y) * this.origin.y >> 12) + this.penalty.x << 24) / this.effectiveMass.m00);
        lambdaP.x = Math.max(lambdaP.x, 0);
        deltaB.x = lambdaP.x - deltaA.x;
        if (!this.singleSided) {
            deltaA.y = lambdaP.y;
            // The second point divides by its own diagonal m11, not by the inverse matrix.
            lambdaP.y += (int)((((long)(-velB.x) * this.origin.x + (long)(-velB.y) * this.origin.y >> 12) + this.penalty.y << 24) / this.effectiveMass.m11);
            lambdaP.y = Math.max(lambdaP.y, 0);
            deltaB.y = lambdaP.y - deltaA.y;
        }
        // lastDeltaB is static, so its y is only refreshed in the two-point case.
        this.applySlipCorrection(deltaB);
        return deltaB.approxLengthRaw();
    }
    
    /**
     * Pushes bodyA through applySlipImpulse and bodyB through reverseSlipImpulse with the same
     * vector, at each point's offsets. A body whose active flag is false is skipped.
     */
    private void applySlipCorrection(FixedVector force) {
        ContactConstraint.scratch.setScaled(this.origin, force.x);
        if (this.bodyA.active) {
            this.bodyA.applySlipImpulse(ContactConstraint.scratch, this.pointA);
        }
        if (this.bodyB.active) {
            this.bodyB.reverseSlipImpulse(ContactConstraint.scratch, this.pointB);
        }
        if (!this.singleSided) {
            ContactConstraint.scratch.setScaled(this.origin, force.y);
            if (this.bodyA.active) {
                this.bodyA.applySlipImpulse(ContactConstraint.scratch, this.pointA2);
            }
            if (this.bodyB.active) {
                this.bodyB.reverseSlipImpulse(ContactConstraint.scratch, this.pointB2);
            }
        }
    }
    
    /**
     * Scales direction by each impulse component and applies it to bodyA, and through the reverse
     * call to bodyB, at the matching offsets. A body whose active flag is false gets nothing.
     */
    private void applyCorrection(FixedVector force, FixedVector direction) {
        ContactConstraint.scratch.setScaled(direction, force.x);
        if (this.bodyA.active) {
            this.bodyA.applyRotationalImpulse(ContactConstraint.scratch, this.pointA);
        }
        if (this.bodyB.active) {
            this.bodyB.reverseRotationalImpulse(ContactConstraint.scratch, this.pointB);
        }
        if (!this.singleSided) {
            ContactConstraint.scratch.setScaled(direction, force.y);
            if (this.bodyA.active) {
                this.bodyA.applyRotationalImpulse(ContactConstraint.scratch, this.pointA2);
            }
            if (this.bodyB.active) {
                this.bodyB.reverseRotationalImpulse(ContactConstraint.scratch, this.pointB2);
            }
        }
    }
    
    /**
     * Compares by reference, not by equality.
     */
    public final boolean connects(Sprite body) {
        return this.bodyA == body || this.bodyB == body;
    }
    
    /**
     * Warm start for the first count constraints: re-applies the stored normal impulses along
     * origin and the stored friction impulses along originSnapshot. Contacts cleared by
     * clearCaches contribute nothing.
     */
    static void applyAll(ContactConstraint[] constraints, int count) {
        for (int i = 0; i < count; ++i) {
            final ContactConstraint constraint = constraints[i];
            constraint.applyCorrection(constraint.lambda, constraint.origin);
            constraint.applyCorrection(constraint.lambdaCache, constraint.originSnapshot);
        }
    }
    
    /**
     * For contacts with negative phaseA, measures the overlap of the two bodies across their
     * relative direction of motion. Any contact whose depth is under 512, or which is apart, is
     * marked solved. The edgeList owner uses the two endpoints from getEndpoints instead of its
     * full point set.
     */
    static void markStalled(ContactConstraint[] constraints, int count, EdgeList edgeList) {
        final Sprite owner = edgeList.getOwner();
        for (int i = 0; i < count; ++i) {
            final ContactConstraint constraint = constraints[i];
            if (constraint.phaseA >= 0) {
                continue;
            }
            final Sprite bodyA = constraint.bodyA;
            final Sprite bodyB = constraint.bodyB;
            // A shape with one point is handled as a circle: its velocity is used directly here,
            // and its shape.size serves as the radius in projectedGap.
            if (bodyA.shape.points.length == 1) {
                ContactConstraint.contactVecA.x = bodyA.velocity.x;
                ContactConstraint.contactVecA.y = bodyA.velocity.y;
            }
            else {
                bodyA.computeOffsetInto(constraint.pointA, ContactConstraint.contactVecA);
            }
            if (bodyB.shape.points.length == 1) {
                ContactConstraint.contactVecB.x = bodyB.velocity.x;
                ContactConstraint.contactVecB.y = bodyB.velocity.y;
            }
            else {
                bodyB.computeOffsetInto(constraint.pointB, ContactConstraint.contactVecB);
            }
            ContactConstraint.tempVec.setDifference(ContactConstraint.contactVecA, ContactConstraint.contactVecB);
            // The axis is normalized, so projections below are in position units.
            ContactConstraint.tempVec.normalize();
            long skin = -1L;
            if (bodyA.shape.points.length == 1) {
                if (bodyB.shape.points.length == 1) {
                    // Two single-point bodies are never marked.
                    continue;
                }
                FixedVector[] boundB = bodyB.getTransformedPoints();
                if (bodyB == owner) {
                    // scratchPoints has two slots, so the owner's bound is reduced to two
                    // endpoints.
                    boundB = ContactConstraint.scratchPoints;
                    edgeList.getEndpoints(boundB, constraint);
                }
                skin = projectedGap(boundB, boundB.length, bodyA.position, bodyA.shape.size, ContactConstraint.tempVec);
            }
            else if (bodyB.shape.points.length == 1) {
                FixedVector[] boundA = bodyA.getTransformedPoints();
                if (bodyA == owner) {
                    boundA = ContactConstraint.scratchPoints;
                    edgeList.getEndpoints(boundA, constraint);
                }
                skin = projectedGap(boundA, boundA.length, bodyB.position, bodyB.shape.size, ContactConstraint.tempVec);
            }
            else {
                FixedVector[] boundA = bodyA.getTransformedPoints();
                FixedVector[] boundB = bodyB.getTransformedPoints();
                if (bodyA == owner) {
                    boundA = ContactConstraint.scratchPoints;
                    edgeList.getEndpoints(boundA, constraint);
                }
                else if (bodyB == owner) {
                    boundB = ContactConstraint.scratchPoints;
                    edgeList.getEndpoints(boundB, constraint);
                }
                final int nA = boundA.length;
                final int nB = boundB.length;
                if (nA == 0 || nB == 0) {
                    skin = -1L;
                }
                else {
                    // Projects with the cross product, so intervals are measured across the motion
                    // direction rather than along it.
                    long lowA = (long)boundA[0].x * ContactConstraint.tempVec.y - (long)boundA[0].y * ContactConstraint.tempVec.x >> 12;
                    long highA = lowA;
                    for (int j = 1; j < nA; ++j) {
                        final long proj = (long)boundA[j].x * ContactConstraint.tempVec.y - (long)boundA[j].y * ContactConstraint.tempVec.x >> 12;
                        if (proj < lowA) {
                            lowA = proj;
                        }
                        else if (proj > highA) {
                            highA = proj;
                        }
                    }
                    long lowB = (long)boundB[0].x * ContactConstraint.tempVec.y - (long)boundB[0].y * ContactConstraint.tempVec.x >> 12;
                    long highB = lowB;
                    for (int j = 1; j < nB; ++j) {
                        final long proj = (long)boundB[j].x * ContactConstraint.tempVec.y - (long)boundB[j].y * ContactConstraint.tempVec.x >> 12;
                        if (proj < lowB) {
                            lowB = proj;
                        }
                        else if (proj > highB) {
                            highB = proj;
                        }
                    }
                    // Both gaps are negative when the intervals overlap, and the larger one gives
                    // the depth. Example: A spans 0..1000 and B spans 800..1500, so gapAB = -1500,
                    // gapBA = -200, and skin = 200.
                    final long gapAB = lowA - highB;
                    final long gapBA = lowB - highA;
                    if (gapAB > 0L || gapBA > 0L) {
                        skin = -1L;
                    }
                    else if (gapAB > gapBA) {
                        skin = -gapAB;
                    }
                    else {
                        skin = -gapBA;
                    }
                }
            }
            // A separation result of -1 is also below 512, so separated contacts are marked as
            // well.
            if (skin < 512L) {
                constraint.solved = true;
            }
        }
    }
    
    // overlap depth of a polygon and a circle along the axis, or -1 when they are apart
    private static long projectedGap(FixedVector[] pts, int n, FixedVector center, int radius, FixedVector axis) {
        // No points means no interval, reported the same as apart.
        if (n == 0) {
            return -1L;
        }
        long lo = (long)pts[0].x * axis.y - (long)pts[0].y * axis.x >> 12;
        long hi = lo;
        for (int i = 1; i < n; ++i) {
            final long proj = (long)pts[i].x * axis.y - (long)pts[i].y * axis.x >> 12;
            if (proj < lo) {
                lo = proj;
            }
            else if (proj > hi) {
                hi = proj;
            }
        }
        // Uses the same cross-product projection as the polygon. Example: polygon 0..1000, centre
        // at 1200, radius 300 give gA = -100, gB = -1500, and a depth of 100.
        final long cProj = (long)center.x * axis.y - (long)center.y * axis.x >> 12;
        final long cLo = cProj - radius;
        final long cHi = cProj + radius;
        final long gA = cLo - hi;
        final long gB = lo - cHi;
        if (gA > 0L || gB > 0L) {
            return -1L;
        }
        if (gA > gB) {
            return -gA;
        }
        return -gB;
    }
    
    static {
        // Scratch storage is allocated once and shared by every instance, and each method
        // overwrites it.
        ContactConstraint.scratchImpulse = new FixedVector();
        ContactConstraint.scratchVector = new FixedVector();
        ContactConstraint.scratch = new FixedVector();
        ContactConstraint.relVelocityA = new FixedVector();
        ContactConstraint.relVelocityB = new FixedVector();
        ContactConstraint.tangentA = new FixedVector();
        ContactConstraint.tangentB = new FixedVector();
        ContactConstraint.contactVecA = new FixedVector();
        ContactConstraint.contactVecB = new FixedVector();
        ContactConstraint.tempVec = new FixedVector();
        ContactConstraint.normalA = new FixedVector();
        ContactConstraint.normalB = new FixedVector();
        ContactConstraint.limitA = new FixedVector();
        ContactConstraint.lastDeltaA = new FixedVector();
        ContactConstraint.lastDeltaB = new FixedVector();
        ContactConstraint.clampScratch = new FixedVector();
        ContactConstraint.scratchPoints = new FixedVector[2];
    }
}
