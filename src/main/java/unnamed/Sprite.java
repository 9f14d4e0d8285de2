package unnamed;

import java.util.Vector;

/**
 * A placed object in the physics world. Wraps a Balloon shape
 * with position, velocity, rotation state plus contact and
 * grouping metadata.
 *
 * This is NOT a display sprite — it's a physics body.
 */
public final class Sprite {

    /** rotation angle */
    protected int angle = 0;
    /** angular velocity */
    protected int spin = 0;
    /** slip angular velocity */
    private int pendingSpin = 0;
    /** rotation transform matrix */
    private Matrix2D transform = Matrix2D.identity(0);

    /** rate of change of position */
    protected FixedVector velocity = new FixedVector();
    /** world position (fixed point) */
    protected FixedVector position = new FixedVector();
    /** slip velocity */
    private FixedVector slip = new FixedVector();

    /** whether angular rotation is applied */
    private boolean rotatable = true;
    /** whether body participates in simulation */
    boolean active = true;
    /** whether body checks for collisions */
    boolean collidable = true;
    /** whether body can be moved */
    boolean movable = true;

    /** shape definition */
    protected Balloon shape;
    /** cached world-space vertices */
    private FixedVector[] bodyPoints;
    /** cached world-space edges */
    private FixedVector[] edges;
    /** cached vertex offsets for simulation step */
    FixedVector[] offsets;

    /** whether cached world-space vertices are up to date */
    private boolean pointsCached = false;
    /** whether cached world-space edges are up to date */
    private boolean edgesCached = false;

    /** broadphase AABB min x */
    int minX = 0;
    /** broadphase AABB max x */
    int maxX = 0;
    /** broadphase AABB min y */
    int minY = 0;
    /** broadphase AABB max y */
    int maxY = 0;

    /** user-defined flags */
    int flags = 0;
    /** number of active contact entries */
    private int contactCount = 0;

    /** active contact constraints */
    private ContactConstraint[] contacts = new ContactConstraint[8];
    /** whether body is frozen in place */
    private boolean suspended = false;
    /** group this body belongs to; -1 for no group */
    protected int groupId = -1;
    /** optional physics-behaviour effect (opaque) */
    private Effect behavior = null;

    /** shared scratch vector */
    private static FixedVector scratch = new FixedVector();
    /** shared scratch matrix */
    private static Matrix2D scratchTransform = new Matrix2D();

    // ================================================================
    //  Lifecycle
    // ================================================================

    /** create a body at integer coordinates */
    public Sprite(int x, int y, Balloon shape, boolean active) {
        // Positions are fixed point with 12 fraction bits, so 4096 is one unit and x = 3 becomes
        // 12288.
        this.position = new FixedVector(x << 12, y << 12);
        this.shape = shape;
        initBuffers();
        this.active = active;
        // A body created inactive also starts suspended, so impulse and integration calls ignore
        // it.
        this.suspended = !active;
    }

    /** clone a live body (shared shape reference) */
    private Sprite(Sprite source) {
        // shape must be set before initBuffers, which sizes the vertex and edge caches from it.
        this.shape = source.shape;
        initBuffers();
        position = new FixedVector(source.position);
        velocity = new FixedVector(source.velocity);
        // setAngle also rebuilds transform and clears suspended. Contacts, group, slip and pending
        // spin are not copied, so the copy starts with no group and no contacts.
        setAngle(source.angle);
        spin = source.spin;
        flags = source.flags;
        active = source.active;
        rotatable = source.rotatable;
        movable = source.movable;
        collidable = source.collidable;

        // The behaviour is copied rather than shared, so each body owns its own.
        if (source.behavior != null)
            behavior = source.behavior.copy();
    }

    /** blank constructor for loading from binary data */
    private Sprite() {
        // fields populated by static load()
    }

    public final Sprite copy() {
        return new Sprite(this);
    }

    /** deserialize from binary stream */
    public static Sprite load(DataReader reader, Vector geometryPool, Effect intelligence) {
        Sprite body = new Sprite();

        // Headers below 1280 carry one extra fixed value before the position. It is read only to
        // advance the stream.
        if (reader.getHeader() < 1280)
            reader.readFixed(); // skipped in older formats

        body.position = reader.readVec2();
        body.velocity = reader.readVec2();
        // This runs before initBuffers, which works because transform is created at declaration.
        body.setAngle(reader.readInt32());
        body.spin = reader.readInt32();

        int geomIndex = reader.readByte();
        // geometryPool must already hold a Balloon at this index.
        body.shape = (Balloon) geometryPool.elementAt(geomIndex);

        int flags = reader.readByte();
        // Bits 0 and 1 are positive flags, while bits 2 and 3 are inverted. For example, flags 5
        // gives active, not rotatable, not collidable, movable.
        body.active = (flags & 1) != 0;
        body.rotatable = (flags & 2) != 0;
        body.collidable = (flags & 4) == 0;
        body.movable = (flags & 8) == 0;

        body.flags = reader.readInt();

        // newer formats carry a behaviour entry
        if (reader.getHeader() > 1536) {
            // Only headers above 1536 carry this entry. The name is read to advance the stream,
            // and a behaviour is attached only when intelligence is given.
            reader.readString(); // discarded
            if (intelligence != null)
                body.behavior = intelligence.spawn();
        }

        // Buffers are built last because the shape is only known after the geometry index is read.
        body.initBuffers();
        return body;
    }

    /** check if two bodies belong to the same collision group */
    public final boolean sharesGroup(Sprite other) {
        // -1 never matches, so two ungrouped bodies never share a group.
        return other.groupId == groupId && groupId != -1;
    }

    private void initBuffers() {
        bodyPoints = new FixedVector[shape.points.length];
        offsets = new FixedVector[shape.points.length];
        for (int i = 0; i < bodyPoints.length; i++) {
            bodyPoints[i] = new FixedVector();
            offsets[i] = new FixedVector();
        }

        // Each edge takes two vertex indices from edgePairs, hence half the pair count.
        edges = new FixedVector[shape.edgePairCount / 2];
        for (int i = 0; i < edges.length; i++) {
            edges[i] = new FixedVector();
        }

        // Fresh buffers hold no data, so both caches start stale.
        pointsCached = false;
        edgesCached = false;
    }

    // ================================================================
    //  Getters
    // ================================================================

    public final boolean getActive() { return active; }
    public final boolean getCollidable() { return collidable; }
    public final void setCollidable(boolean v) { collidable = v; }
    public final boolean getMovable() { return movable; }
    public final void setMovable(boolean v) { movable = v; }
    public final void setFlag(int bit) { flags |= 1 << bit; }
    /**
     * Inactive bodies report zero inverse mass and inertia, so impulse maths treats them as
     * immovable.
     */
    public final long getInverseMass() { return active ? shape.invMass : 0L; }
    public final long getInverseInertia() { return active ? shape.invInertia : 0L; }

    /**
     * invalidate cached vertices and edges and recompute the
     * broadphase bounds
     */
    public final void refresh(int dt) {
        // Clearing the flags first makes updateBounds recompute vertices from the current pose.
        pointsCached = false;
        edgesCached = false;
        updateBounds(dt);
    }

    /** transform local point to world space */
    public final FixedVector transformPoint(FixedVector local) {
        FixedVector world = this.transform.transform(local);
        world.x += this.position.x;
        world.y += this.position.y;
        return world;
    }

    /** transform local point into pre-allocated buffer */
    public final void transformInto(FixedVector local, FixedVector out) {
        this.transform.transformPointInto(local, out);
        out.x += this.position.x;
        out.y += this.position.y;
    }

    /** compute per-vertex offset into pre-allocated buffer */
    public final void computeOffsetInto(FixedVector source, FixedVector result) {
        // Same steps as computeSlipInto, but it uses the committed spin and velocity instead of
        // the slip channel.
        result.x = source.x;
        result.y = source.y;
        result.rotateScaled(spin);
        result.x += velocity.x;
        result.y += velocity.y;
    }

    protected final void computeSlipInto(FixedVector source, FixedVector result) {
        result.x = source.x;
        result.y = source.y;
        result.rotateScaled(pendingSpin);
        result.x += slip.x;
        result.y += slip.y;
    }

    public final Balloon getShape() { return shape; }

    /** cached world-space vertices */
    public final FixedVector[] getTransformedPoints() {
        // Vertices are recomputed lazily, so every change to position or angle must clear
        // pointsCached.
        if (!pointsCached) {
            shape.transform(position, transform, bodyPoints);
            pointsCached = true;
        }
        return bodyPoints;
    }

    /** cached, normalized, rotated world-space edges */
    public final FixedVector[] getEdges() {
        if (!edgesCached) {
            // Edges are derived from the vertices, so those are refreshed first.
            if (!pointsCached)
                getTransformedPoints();

            for (int i = 0; i < edges.length; i++) {
                int startVertex = shape.edgePairs[i * 2];
                // A negative start index ends the edge list early, and the remaining entries keep
                // their old values.
                if (startVertex < 0) break;
                edges[i].setDifference(bodyPoints[startVertex],
                        bodyPoints[shape.edgePairs[(i << 1) + 1]]);
                // Normalizing and then turning by 90 degrees makes each entry a unit normal of its
                // edge rather than the edge itself.
                edges[i].normalize();
                edges[i].rotate90();
            }
            edgesCached = true;
        }
        return edges;
    }

    public final int getAngle() { return angle; }
    public final Matrix2D getTransform() { return transform; }
    public final FixedVector getPosition() { return position; }
    public final FixedVector getVelocity() { return velocity; }

    // ================================================================
    //  State mutators
    // ================================================================

    /** set rotation angle and regenerate the transform matrix */
    public final void setAngle(int newAngle) {
        // Clearing suspended here means any call, including those from load and copy, wakes the
        // body.
        this.angle = TrigTable.normalizeAngle(newAngle);
        this.transform.setRotation(this.angle);
        pointsCached = false;
        edgesCached = false;
        suspended = false;
    }

    /**
     * Copies the components so the caller's vector is never aliased by the body.
     */
    public final void setPosition(FixedVector p) {
        position.x = p.x;
        position.y = p.y;
        pointsCached = false;
        edgesCached = false;
    }

    /** add a scaled impulse to the velocity */
    public final void applyImpulse(FixedVector force, int intensity) {
        if (!active)             return;
        if (suspended)           return;

        velocity.addScaled(force, intensity);
    }

    /**
     * apply angular and linear impulse at a point offset
     * from centre of mass
     *
     * @param force   world-space force vector
     * @param torqueArm  arm relative to centre of mass
     */
    public final void applyRotationalImpulse(FixedVector force, FixedVector torqueArm) {
        if (!active)             return;
        if (suspended)           return;

        // The angular part applies only when rotatable, while the linear part below always
        // applies. Products with invMass are shifted back by 24 bits.
        if (rotatable) {
            // The 2D cross product of arm and force gives the torque. The long cast keeps the
            // product of two fixed-point ints from overflowing before the shift.
            long cross = (long) torqueArm.x * force.y
                       - (long) torqueArm.y * force.x;
            // The first shift drops the product's extra 12 fraction bits, and the second does the
            // same after multiplying by invInertia. Spin is subtracted, matching advancePosition,
            // where a positive spin lowers the angle.
            spin -= (int) ((cross >> 12) * shape.invInertia >> 12);
        }
        // linear component
        velocity.x += (int) ((long) force.x * shape.invMass >> 24);
        velocity.y += (int) ((long) force.y * shape.invMass >> 24);
    }

    /** apply a rotational impulse in the opposite direction */
    final void reverseRotationalImpulse(FixedVector force, FixedVector torqueArm) {
        if (!active)             return;
        if (suspended)           return;

        if (rotatable) {
            long cross = (long) torqueArm.x * force.y
                       - (long) torqueArm.y * force.x;
            // Mirror of applyRotationalImpulse, with both the spin and the linear change taking
            // the opposite sign.
            spin += (int) ((cross >> 12) * shape.invInertia >> 12);
        }
        // linear component
        velocity.x += (int) ((long) force.x * -shape.invMass >> 24);
        velocity.y += (int) ((long) force.y * -shape.invMass >> 24);
    }

    /** rotational impulse on the slip channel */
    public final void applySlipImpulse(FixedVector force, FixedVector torqueArm) {
        if (!active)             return;
        if (suspended)           return;

        if (rotatable) {
            long cross = (long) torqueArm.x * force.y
                       - (long) torqueArm.y * force.x;
            // Same arithmetic as applyRotationalImpulse, but it accumulates into pendingSpin and
            // slip, which only applySlip commits.
            pendingSpin -= (int) ((cross >> 12) * shape.invInertia >> 12);
        }
        slip.x += (int) ((long) force.x * shape.invMass >> 24);
        slip.y += (int) ((long) force.y * shape.invMass >> 24);
    }

    final void reverseSlipImpulse(FixedVector force, FixedVector torqueArm) {
        if (!active)             return;
        if (suspended)           return;

        if (rotatable) {
            long cross = (long) torqueArm.x * force.y
                       - (long) torqueArm.y * force.x;
            // Mirror of applySlipImpulse with both signs flipped.
            pendingSpin += (int) ((cross >> 12) * shape.invInertia >> 12);
        }
        slip.x += (int) ((long) force.x * -shape.invMass >> 24);
        slip.y += (int) ((long) force.y * -shape.invMass >> 24);
    }

    /** add a linear impulse to the velocity */
    public final void applyVelocity(FixedVector dv) {
        if (!active)             return;
        if (suspended)           return;

        // dv is scaled by invMass like an impulse rather than added directly.
        velocity.x += (int) ((long) dv.x * shape.invMass >> 24);
        velocity.y += (int) ((long) dv.y * shape.invMass >> 24);
    }

    /** raw delta spin */
    public final void applySpin(int delta) {
        if (!active)             return;
        if (!rotatable)     return;
        if (suspended)           return;

        // delta is scaled by invInertia and subtracted, following the same sign rule as
        // applyRotationalImpulse.
        spin -= (int) ((long) delta * shape.invInertia >> 12);
    }

    /** advance position and angle by dt */
    public final void advancePosition(int dt) {
        if (!active)             return;
        if (suspended)           return;

        position.addScaled(velocity, dt);
        // For example, spin 8192 with dt 2048 (half a unit) lowers the angle by 4096. setAngle
        // normalizes the result and invalidates the caches.
        setAngle(angle - (int) ((long) spin * dt >> 12));
    }

    /** commit slip corrections to position and angle */
    public final void applySlip(int dt) {
        if (!active)             return;
        if (suspended)           return;

        // scratch is static and shared by all bodies, so it holds nothing between calls.
        scratch.x = slip.x;
        scratch.y = slip.y;
        scratch.scale(dt);
        position.x += scratch.x;
        position.y += scratch.y;

        setAngle(angle - (int) ((long) pendingSpin * dt >> 12));
        // Both slip terms reset after committing, so each correction moves the body only once.
        pendingSpin = 0;
        slip.setXY(0, 0);
    }

    // ================================================================
    //  Broadphase support
    // ================================================================

    /**
     * recompute world-space bounds for broadphase overlap test
     * accounts for position plus swept extent from velocity delta
     */
    protected final void updateBounds(int dt) {
        FixedVector[] pts = getTransformedPoints();
        // Seeding from the first vertex keeps the box tight instead of growing it from 0.
        minX = maxX = pts[0].x;
        minY = maxY = pts[0].y;

        if (shape instanceof CompositeShape) {
            CompositeShape cs = (CompositeShape) shape;
            // Each part writes its own slice of offsets, starting at its partOffsets entry.
            for (int i = 0; i < cs.parts.length; i++) {
                updateBoundsFor(cs.parts[i], cs.partOffsets[i], dt);
            }
            return;
        }
        updateBoundsFor(shape, 0, dt);
    }

    private final void updateBoundsFor(Balloon part, int pointIndex, int dt) {
        FixedVector[] pts = getTransformedPoints();

        if (part.points.length > 1) {
            // predict the vertices after the step
            int rotAngle = TrigTable.normalizeAngle(angle - (int) ((long) spin * dt >> 12));
            // Uses the same angle step as advancePosition, so the box covers the pose after dt.
            scratchTransform.setRotation(rotAngle);

            FixedVector[] localPoints = part.points;
            FixedVector centre = scratch;
            centre.x = position.x;
            centre.y = position.y;
            centre.addScaled(velocity, dt);

            for (int i = 0; i < part.points.length; i++) {
                scratchTransform.transformPointInto(localPoints[i],
                        offsets[pointIndex + i]);
                offsets[pointIndex + i].x += centre.x;
                offsets[pointIndex + i].y += centre.y;
                // offsets[i] ends up as the predicted vertex minus the current one, which is its
                // displacement over dt.
                offsets[pointIndex + i].subtract(pts[pointIndex + i]);
            }

            // The box spans each vertex both now and after the step.
            for (int i = pointIndex; i < pointIndex + part.points.length; i++) {
                if (minX > pts[i].x) minX = pts[i].x;
                if (maxX < pts[i].x) maxX = pts[i].x;
                if (minY > pts[i].y) minY = pts[i].y;
                if (maxY < pts[i].y) maxY = pts[i].y;

                // include swept endpoint
                if (minX > pts[i].x + offsets[i].x) minX = pts[i].x + offsets[i].x;
                if (maxX < pts[i].x + offsets[i].x) maxX = pts[i].x + offsets[i].x;
                if (minY > pts[i].y + offsets[i].y) minY = pts[i].y + offsets[i].y;
                if (maxY < pts[i].y + offsets[i].y) maxY = pts[i].y + offsets[i].y;
            }
        } else {
            // circle fast path
            int advX = (int) ((long) velocity.x * dt >> 12);
            int advY = (int) ((long) velocity.y * dt >> 12);

            // Circle path: one point, with size used as the half-extent on each axis. For example,
            // velocity 8192 and dt 2048 give an advance of 4096, one unit.
            if (minX > position.x - part.size) minX = position.x - part.size;
            if (maxX < position.x + part.size) maxX = position.x + part.size;
            if (minY > position.y - part.size) minY = position.y - part.size;
            if (maxY < position.y + part.size) maxY = position.y + part.size;

            if (minX > position.x - part.size + advX) minX = position.x - part.size + advX;
            if (maxX < position.x + part.size + advX) maxX = position.x + part.size + advX;
            if (minY > position.y - part.size + advY) minY = position.y - part.size + advY;
            if (maxY < position.y + part.size + advY) maxY = position.y + part.size + advY;

            // The single offset is the displacement velocity * dt, the same quantity the polygon
            // path stores.
            offsets[pointIndex].x = velocity.x;
            offsets[pointIndex].y = velocity.y;
            offsets[pointIndex].scale(dt);
        }
    }

    /**
     * scale velocity and spin by a fraction; values of 4096
     * or more leave them unchanged
     */
    protected final void scale(int velScale, int spinScale) {
        // For example, velScale 2048 halves the velocity. 4096 would leave it unchanged, so that
        // case is skipped.
        if (velScale < 4096)
            velocity.scale(velScale);
        if (spinScale < 4096)
            spin = (int) ((long) spin * spinScale >> 12);
    }

    // ================================================================
    //  Contact management
    // ================================================================

    protected final void flushContacts() {
        for (int i = 0; i < contactCount; i++) {
            // Only constraints with needsUpdate false go back to the free pool in Level, and only
            // while the pool has room. Setting needsUpdate true then keeps a later flush from
            // returning the same constraint again.
            if (!contacts[i].needsUpdate
                    && Level.freeCount < Level.freeContacts.length) {
                Level.freeContacts[Level.freeCount++] = contacts[i];
                contacts[i].needsUpdate = true;
            }
            // Every slot is nulled, which the find loops rely on to stop after the last contact.
            contacts[i] = null;
        }
        contactCount = 0;
    }

    protected final void addContact(ContactConstraint contact) {
        // At most 8 contacts are kept, and further ones are dropped without notice.
        if (contactCount < 8) {
            contacts[contactCount] = contact;
            contactCount++;
        }
    }

    protected final ContactConstraint findContact(Sprite other) {
        for (int i = 0; i < contacts.length && contacts[i] != null; i++) {
            // Matches other on either side of the constraint.
            if (contacts[i].bodyB == other || contacts[i].bodyA == other)
                return contacts[i];
        }
        return null;
    }

    protected final ContactConstraint findMatchingContact(int offsetA, Sprite other, int offsetB) {
        for (int i = 0; i < contacts.length && contacts[i] != null; i++) {
            // Offsets are compared with the sides swapped when other is bodyA, so a pair matches
            // in either orientation.
            if ((contacts[i].bodyB == other && contacts[i].offsetB == offsetB
                    && contacts[i].offsetA == offsetA)
                    || (contacts[i].bodyA == other && contacts[i].offsetA == offsetB
                            && contacts[i].offsetB == offsetA)) {
                return contacts[i];
            }
        }
        return null;
    }

    /** mark this body active; the argument is ignored */
    public final void activate(boolean value) {
        active = true;
    }
}
