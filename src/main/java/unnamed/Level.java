/*
 * Simulates a two-dimensional world of bodies in fixed point, where 4096 stands for one unit. The
 * world is built either by load, from a level file, or as a deep copy of another world. load fills
 * the sections in file order and resolves shapes, bodies and constraints by index into what was
 * read before them. Each call to step runs the scripts, applies gravity, gathers contacts between
 * body pairs and against the landscape, solves contacts and constraints over bounded passes, moves
 * the movable bodies and then updates the emitters. A body's groupId matches its slot in sprites,
 * which addSprite and removeSprite keep true and the copy constructor relies on. The static flags
 * are shared by every world, and each load overwrites them.
 */
package unnamed;

import java.util.Vector;

/**
 * The physics world: bodies, constraints, landscape, scripts, events and
 * particle emitters, stepped together.
 *
 * Layout of a level file (DataReader; ints and fixed values are 4 bytes,
 * big endian; counts are ints):
 *   int    header (0x0500)
 *   vec2   gravity; fixed step length (4096 = 1); int world flags
 *   count  shapes           Balloon.readFrom
 *   count  composite shapes CompositeShape.read (parts by shape index)
 *   count  bodies           Sprite.load (shape by index; index = groupId)
 *   count  joints           JointConstraint.read
 *   count  springs          RodConstraint.read
 *   count  motors           Balloon2.read
 *          landscape        EdgeList.read
 *   count  scripts          byte body index, then FrameTrack.readTrack
 *   count  events           Element.readFrom
 *   count  emitters         ParticleEmitter.load
 * Constraints are indexed in the order joints, springs, motors.
 */
public class Level {

    /** world flags; (flags & 3) == 2 turns friction on */
    static int flags = 0;
    /** spare contacts, shared by all worlds */
    static ContactConstraint[] freeContacts = new ContactConstraint[64];
    static int freeCount = 0;

    /** shapes, in file order */
    ActorList bodyList = new ActorList();
    /** events */
    private ElementList events = new ElementList();

    /**
     * Only slots below spriteCount hold bodies, and slot i holds the body whose groupId is i. The
     * slots above are null, because new arrays start empty and removeSprite clears the slot it
     * frees.
     */
    private Sprite[] sprites = new Sprite[16];
    private int spriteCount = 0;
    /**
     * Holds joints, then springs, then motors, as load reads them. The array always has exactly as
     * many slots as constraints, and removeSprite replaces it with a shorter one.
     */
    private Constraint[] constraints = new Constraint[0];
    private EdgeList landscape = new EdgeList();
    private ParticleEmitter[] emitters = new ParticleEmitter[0];

    /** scripts and their state: current frame, ticks in it, bound body */
    private FrameTrack[] tracks = new FrameTrack[0];
    /**
     * These three arrays run parallel to tracks, and entry i of each belongs to tracks[i]. load
     * and the copy constructor size all four alike. The two counters start at zero when a level is
     * loaded.
     */
    int[] frameIndices = new int[0];
    int[] frameTicks = new int[0];
    Sprite[] boundBodies = new Sprite[0];

    /** contacts found in the last step */
    ContactConstraint[] contacts = new ContactConstraint[32];
    /**
     * Only contacts[0..contactCount) are valid, and step refills them from zero on every call.
     */
    int contactCount = 0;

    /**
     * setGravity stores the caller's vector itself, so an attached world ends up holding the same
     * object.
     */
    private FixedVector gravity = new FixedVector();
    /**
     * The step length, in fixed point. The default of 4096 is one unit.
     */
    private int time = 4096;
    /** the world that follows this one's gravity */
    private Level attached;
    boolean movable = true;

    /** landscape sweep order, by left bound */
    private int[] order = new int[16];

    /**
     * Starts an empty world whose fields load then replaces section by section.
     */
    private Level() {
    }

    /** deep copy; bodies are mapped by groupId */
    protected Level(Level other) {
        // Bodies are copied first, and addSprite renumbers them from 0. Because the source keeps
        // groupId equal to slot, each copy lands in the slot its original had, and the remap calls
        // below can look bodies up by groupId. The attached world is not carried over, and the
        // copy starts with no contacts.
        for (int i = 0; i < other.spriteCount; i++) {
            addSprite(other.sprites[i].copy());
        }
        constraints = new Constraint[other.constraints.length];
        for (int i = 0; i < constraints.length; i++) {
            constraints[i] = other.constraints[i].remap(sprites);
        }
        bodyList = new ActorList(other.bodyList);
        Vector items = other.events.getItems();
        for (int i = 0; i < items.size(); i++) {
            events.add(((Element) items.elementAt(i)).remap(sprites));
        }
        landscape = new EdgeList(other.landscape);
        tracks = new FrameTrack[other.tracks.length];
        frameIndices = new int[tracks.length];
        frameTicks = new int[tracks.length];
        boundBodies = new Sprite[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = new FrameTrack(other.tracks[i]);
            frameIndices[i] = other.frameIndices[i];
            frameTicks[i] = other.frameTicks[i];
            if (other.boundBodies[i] != null)
                boundBodies[i] = sprites[other.boundBodies[i].groupId];
        }
        emitters = new ParticleEmitter[other.emitters.length];
        for (int i = 0; i < emitters.length; i++) {
            emitters[i] = other.emitters[i].copyRemapped(sprites);
        }
        // Gets its own vector, so later changes to the source's gravity object do not reach the
        // copy.
        gravity = new FixedVector(other.gravity);
        time = other.time;
    }

    /** builds a world from a level file */
    public static Level load(DataReader reader) {
        Level level = new Level();
        level.gravity = reader.readVec2();
        level.time = reader.readFixed();
        // flags is static, so loading any level changes friction for every world, including copies
        // and worlds loaded earlier.
        flags = reader.readInt();

        // Plain shapes go into bodyList first because composite shapes name their parts by index
        // into the items already there.
        for (int i = reader.readInt(); i > 0; i--)
            level.bodyList.addItem(Balloon.readFrom(reader, null));
        for (int i = reader.readInt(); i > 0; i--)
            level.bodyList.addItem(CompositeShape.read(reader, null, level.bodyList.getItems()));

        // bodies keeps file order, so constraint records can name their bodies by that index.
        Vector bodies = new Vector();
        for (int i = reader.readInt(); i > 0; i--) {
            Sprite sprite = Sprite.load(reader, level.bodyList.getItems(), null);
            level.addSprite(sprite);
            bodies.addElement(sprite);
        }

        // Joints, springs and motors go into one list in that order. That order fixes each
        // constraint's index, so index 2 is the first motor when a file holds one joint and one
        // spring.
        Vector found = new Vector();
        for (int i = reader.readInt(); i > 0; i--)
            found.addElement(JointConstraint.read(reader, bodies, null));
        for (int i = reader.readInt(); i > 0; i--)
            found.addElement(RodConstraint.read(reader, bodies, null));
        for (int i = reader.readInt(); i > 0; i--)
            found.addElement(Balloon2.read(reader, bodies, null));
        level.constraints = new Constraint[found.size()];
        found.copyInto(level.constraints);

        level.landscape = EdgeList.read(reader);

        // Each script record begins with the byte index of its body and then holds the track. The
        // body is therefore looked up before the track is read, and it must already have been
        // loaded.
        int count = reader.readInt();
        level.tracks = new FrameTrack[count];
        level.frameIndices = new int[count];
        level.frameTicks = new int[count];
        level.boundBodies = new Sprite[count];
        for (int i = 0; i < count; i++) {
            level.boundBodies[i] = level.getSprite(reader.readByte());
            level.tracks[i] = FrameTrack.readTrack(reader);
        }

        // Events and emitters get the world itself so their readers can refer to its bodies.
        for (int i = reader.readInt(); i > 0; i--)
            level.events.add(Element.readFrom(reader, level, null));

        level.emitters = new ParticleEmitter[reader.readInt()];
        for (int i = 0; i < level.emitters.length; i++)
            level.emitters[i] = ParticleEmitter.load(reader, level, null);
        // The reader is closed once the last section is read, so load must be given a fresh reader
        // every time.
        reader.close();
        return level;
    }

    public final Sprite[] getSprites() {
        // Returns the live array, not a copy. Its length can exceed getSpriteCount, and the slots
        // past the count are null.
        return sprites;
    }

    public final int getSpriteCount() {
        return spriteCount;
    }

    public final Sprite getSprite(int index) {
        // No check against spriteCount: an index between the count and the array length returns
        // null.
        return sprites[index];
    }

    public final Constraint[] getConstraints() {
        return constraints;
    }

    public final int getTime() {
        return time;
    }

    public final FixedVector getGravity() {
        return gravity;
    }

    public final void setGravity(FixedVector newGravity) {
        // The same object is passed down the chain of attached worlds, so all of them share one
        // gravity vector.
        gravity = newGravity;
        if (attached != null)
            attached.setGravity(newGravity);
    }

    /** the other world follows this one's gravity from now on */
    public final void attach(Level other) {
        // Only one world is followed. Attaching again replaces it, and the new world takes this
        // world's current gravity at once.
        attached = other;
        other.setGravity(gravity);
    }

    public final void addSprite(Sprite sprite) {
        // grow makes room at index spriteCount. The body's groupId becomes its slot, so the third
        // body added gets groupId 2, and at 16 bodies the array grows to 33 slots.
        sprites = grow(sprites, spriteCount);
        sprite.groupId = spriteCount;
        sprites[spriteCount++] = sprite;
    }

    /** removes a body with its constraints and contacts */
    public final void removeSprite(Sprite sprite) {
        // Bodies are found by identity. A body that is not in this world leaves everything
        // unchanged.
        int index = 0;
        while (index < spriteCount && sprites[index] != sprite)
            index++;
        if (index == spriteCount)
            return;

        // Constraints that do not use the body are kept in place, and their order is preserved. A
        // new exact-size array is built only when at least one constraint was dropped.
        int kept = 0;
        for (int i = 0; i < constraints.length; i++) {
            if (!constraints[i].usesBody(sprite))
                constraints[kept++] = constraints[i];
        }
        if (kept < constraints.length) {
            Constraint[] rest = new Constraint[kept];
            System.arraycopy(constraints, 0, rest, 0, kept);
            constraints = rest;
        }

        kept = 0;
        // Contacts touching the body are dropped the same way, and the freed tail is nulled.
        for (int i = 0; i < contactCount; i++) {
            if (!contacts[i].connects(sprite))
                contacts[kept++] = contacts[i];
        }
        for (int i = kept; i < contactCount; i++)
            contacts[i] = null;
        contactCount = kept;

        // Later bodies move down one slot and get new groupIds to keep groupId equal to slot. For
        // example, removing body 0 of three makes bodies 1 and 2 into 0 and 1. The removed body is
        // marked with groupId -1.
        spriteCount--;
        for (int i = index; i < spriteCount; i++) {
            sprites[i] = sprites[i + 1];
            sprites[i].groupId = i;
        }
        sprites[spriteCount] = null;
        sprite.groupId = -1;
    }

    /** advances the world by one step of getTime() */
    public final void step() {
        int dt = time;
        // contacts and constraints turn position errors into velocities with the inverse step
        long inverse = (1L << 24) / dt;
        // Clears the marks left on the previous step's contacts before scripts and bodies change.
        unmarkContacts();

        // Only scripts bound to a body run. Each one receives its own index and this world.
        for (int i = 0; i < tracks.length; i++) {
            if (boundBodies[i] != null)
                tracks[i].applyFrame(i, this);
        }

        // Gravity goes only to movable bodies, but every body is refreshed.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].movable)
                sprites[i].applyImpulse(gravity, dt);
            sprites[i].refresh(dt);
        }

        // Earlier contacts are dropped, and the array is reused. Each unordered pair is tried
        // once, so 3 bodies give 3 pairs.
        contactCount = 0;
        for (int i = 0; i < spriteCount; i++) {
            for (int j = i + 1; j < spriteCount; j++)
                collidePair(sprites[i], sprites[j]);
        }
        // Remembers how many contacts came from body pairs. Only those are registered with both of
        // their bodies further down.
        int pairCount = contactCount;

        // the landscape is swept in order of the bodies' left bounds
        order = grow(order, spriteCount);
        for (int i = 0; i < spriteCount; i++) {
            int j = i;
            for (; j > 0 && sprites[order[j - 1]].minX > sprites[i].minX; j--)
                order[j] = order[j - 1];
            order[j] = i;
        }
        // The sweep is reset and then fed collidable bodies in rising minX order.
        landscape.resetSweep();
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[order[i]].collidable)
                landscape.collectCollisions(this, sprites[order[i]]);
        }

        // Each body's contact list is emptied and refilled with this step's pair contacts, and
        // each contact goes to both of its bodies.
        for (int i = 0; i < spriteCount; i++)
            sprites[i].flushContacts();
        for (int i = 0; i < pairCount; i++) {
            contacts[i].bodyA.addContact(contacts[i]);
            contacts[i].bodyB.addContact(contacts[i]);
        }
        landscape.compactEvents();

        // Runs over all contacts, those from the landscape included.
        for (int i = 0; i < contactCount; i++)
            contacts[i].computeForces(inverse);
        ContactConstraint.markStalled(contacts, contactCount, landscape);
        ContactConstraint.applyAll(contacts, contactCount);
        // Each constraint gets one step before the shared iterations.
        for (int i = 0; i < constraints.length; i++)
            constraints[i].step(inverse);
        // At most 10 passes, stopping early once a pass reports every contact and constraint
        // solved. Because &= evaluates its right side every time, each item still iterates in
        // every pass even after another has failed.
        for (int pass = 0; pass < 10; pass++) {
            boolean solved = true;
            for (int i = 0; i < contactCount; i++)
                solved &= contacts[i].solveIteration();
            for (int i = 0; i < constraints.length; i++)
                solved &= constraints[i].solve(inverse);
            if (solved)
                break;
        }

        for (int i = 0; i < contactCount; i++)
            contacts[i].applyPenalty(dt, inverse);
        // At most 5 passes, stopping once the largest advance falls below 16. With no contacts the
        // largest stays 0, so the first pass ends the loop.
        for (int pass = 0; pass < 5; pass++) {
            int largest = 0;
            for (int i = 0; i < contactCount; i++)
                largest = Math.max(largest, contacts[i].computeAdvance());
            if (largest < 16)
                break;
        }
        // Only movable bodies change position or slip.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].movable) {
                sprites[i].advancePosition(dt);
                sprites[i].applySlip(dt);
            }
        }
        unmarkContacts();

        // Emitters run after the bodies, feel the same gravity and collide with the landscape
        // only.
        for (int i = 0; i < emitters.length; i++) {
            emitters[i].update(dt);
            emitters[i].applyForce(gravity, dt);
            landscape.collideWith(emitters[i]);
        }
    }

    /** between steps no contact stays marked, so Collider can report it */
    private void unmarkContacts() {
        for (int i = 0; i < contactCount; i++)
            contacts[i].needsUpdate = false;
    }

    private void collidePair(Sprite a, Sprite b) {
        // A pair is skipped when either body is not collidable, when the two share any flag bit,
        // or when neither body is active, so two inactive bodies never collide.
        if (!a.collidable || !b.collidable || (a.flags & b.flags) != 0 || !(a.active || b.active))
            return;
        // The bounding boxes must overlap. Boxes that only touch, where one max equals the other's
        // min, still go on to the exact test.
        if (a.maxX < b.minX || b.maxX < a.minX || a.maxY < b.minY || b.maxY < a.minY)
            return;
        // Two plain shapes need one test. Otherwise every part is tested against every part, with
        // a plain shape counting as part 0 of one part, so a two-part composite against a circle
        // makes two calls.
        if (!(a.shape instanceof CompositeShape) && !(b.shape instanceof CompositeShape)) {
            addContact(Collider.collide(a, b));
            return;
        }
        int partsA = a.shape instanceof CompositeShape ? ((CompositeShape) a.shape).partCount() : 1;
        int partsB = b.shape instanceof CompositeShape ? ((CompositeShape) b.shape).partCount() : 1;
        for (int i = 0; i < partsA; i++) {
            for (int j = 0; j < partsB; j++)
                addContact(Collider.collideAt(a, i, b, j));
        }
    }

    private void addContact(ContactConstraint contact) {
        // A null result means the shapes do not touch.
        if (contact == null)
            return;
        contacts = grow(contacts, contactCount);
        contacts[contactCount++] = contact;
    }

    // ================================================================
    //  Array helpers: room at index size, the same array while it fits
    // ================================================================

    static FixedVector[] grow(FixedVector[] array, int size) {
        // Each grow helper works the same way. When size is not below the length, it returns a new
        // array of length size * 2 + 1 holding the old entries. For example, 16 slots at size 16
        // become 33, and an empty array at size 0 becomes 1.
        if (size < array.length)
            return array;
        FixedVector[] longer = new FixedVector[size * 2 + 1];
        System.arraycopy(array, 0, longer, 0, array.length);
        return longer;
    }

    static short[] grow(short[] array, int size) {
        if (size < array.length)
            return array;
        short[] longer = new short[size * 2 + 1];
        System.arraycopy(array, 0, longer, 0, array.length);
        return longer;
    }

    static int[] grow(int[] array, int size) {
        if (size < array.length)
            return array;
        int[] longer = new int[size * 2 + 1];
        System.arraycopy(array, 0, longer, 0, array.length);
        return longer;
    }

    static ContactConstraint[] grow(ContactConstraint[] array, int size) {
        if (size < array.length)
            return array;
        ContactConstraint[] longer = new ContactConstraint[size * 2 + 1];
        System.arraycopy(array, 0, longer, 0, array.length);
        return longer;
    }

    private static Sprite[] grow(Sprite[] array, int size) {
        if (size < array.length)
            return array;
        Sprite[] longer = new Sprite[size * 2 + 1];
        System.arraycopy(array, 0, longer, 0, array.length);
        return longer;
    }

    /** drops the -1 entries, keeping the order; returns the new count */
    static int trim(int[] array, int count) {
        // Compacts in place and leaves the entries past the new count as they were. For example,
        // [3, -1, 5] with count 3 becomes [3, 5, 5] and returns 2.
        int kept = 0;
        for (int i = 0; i < count; i++) {
            if (array[i] != -1)
                array[kept++] = array[i];
        }
        return kept;
    }
}
