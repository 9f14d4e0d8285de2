package unnamed;

// Static edge geometry stored in sorted SoA form
public final class EdgeList {

    // Owner sprite used as the static collision body
    private Sprite owner;

    /**
     * Shape backing the owner sprite; read replaces it with the loaded shape.
     */
    private Balloon balloon;

    // Number of edges
    protected int size;

    // Start and end vertex per edge
    protected FixedVector[] starts;
    protected FixedVector[] ends;

    // Per-edge flags
    protected short[] flags;

    // Broadphase sweep cursor and active edge indices
    private int cursor;
    private int[] activeIndices;
    private int activeCount;
    private int activeLive;

    // Persisted contact list
    private int eventCount;
    private ContactConstraint[] events;

    // An empty edge list with its own owner Sprite
    public EdgeList() {
        this.size = 0;
        this.cursor = 0;
        this.activeCount = 0;
        this.activeLive = 0;
        this.eventCount = 0;
        // Starts with room for 128 edges; addSegment grows the arrays through Level.grow.
        this.starts = new FixedVector[128];
        this.ends = new FixedVector[128];
        this.flags = new short[128];
        this.activeIndices = new int[32];
        this.events = new ContactConstraint[32];
        this.balloon = new Balloon(new FixedVector[0]);
        this.owner = new Sprite(0, 0, this.balloon, false);
    }

    // Deep-copies another edge list into this one
    public EdgeList(EdgeList other) {
        this.size = 0;
        this.cursor = 0;
        this.activeCount = 0;
        this.activeLive = 0;
        this.eventCount = 0;
        this.starts = new FixedVector[128];
        this.ends = new FixedVector[128];
        this.flags = new short[128];
        this.activeIndices = new int[32];
        this.events = new ContactConstraint[32];
        this.balloon = new Balloon(new FixedVector[0]);
        this.owner = new Sprite(0, 0, this.balloon, false);

        if (other != null) {
            this.balloon.friction = other.balloon.friction;
            this.balloon.restitution = other.balloon.restitution;
            this.size = other.size;
            // Capacity is at least 128, or the source size if that is larger, so the copy loop
            // always fits.
            this.starts = new FixedVector[Math.max(128, this.size)];
            this.ends = new FixedVector[Math.max(128, this.size)];
            this.flags = new short[Math.max(128, this.size)];
            for (int i = 0; i < this.size; i++) {
                // Vertices are copied rather than shared, so changing one list's geometry leaves
                // the other unchanged. The sweep state and events start empty.
                this.starts[i] = new FixedVector(other.starts[i]);
                this.ends[i] = new FixedVector(other.ends[i]);
                this.flags[i] = other.flags[i];
            }
        }
    }

    // Reads an edge list (endpoint pairs with a flag each) and its shape
    public static EdgeList read(DataReader reader) {
        EdgeList list = new EdgeList();
        int count = reader.readInt();

        for (int i = 0; i < count; i++) {
            FixedVector p1 = reader.readVec2();
            FixedVector p2 = reader.readVec2();
            int flipByte = reader.readByte();
            list.addSegment(p1, p2, (short)flipByte);
        }

        // The shape follows the edges in the stream, and the owner is rebuilt so it refers to the
        // loaded shape.
        list.balloon = Balloon.readFrom(reader, null);
        list.owner = new Sprite(0, 0, list.balloon, false);
        return list;
    }

    // Adds an edge; swaps endpoints so start has the smaller x
    public final void addSegment(FixedVector p1, FixedVector p2, short flag) {
        FixedVector low = p1.x < p2.x ? p1 : p2;
        FixedVector high = p1.x < p2.x ? p2 : p1;
        // Equal x counts as flipped, which matches p2 being chosen as the low end.
        boolean flipped = p2.x <= p1.x;
        if (flipped & flag != 0) {
            // When the endpoints are swapped, flags 1 and 2 trade places so the flag keeps its
            // meaning for the new direction. Flag 0 is left alone.
            flag = flag == 2 ? (short)1 : (short)2;
        }

        // Grows the arrays before writing at index size.
        this.starts = Level.grow(this.starts, this.size);
        this.ends = Level.grow(this.ends, this.size);
        this.flags = Level.grow(this.flags, this.size);
        this.starts[this.size] = low;
        this.ends[this.size] = high;
        this.flags[this.size] = flag;
        this.size++;

        // Insertion sort to keep edges ordered by ascending start x
        for (int i = 1; i < this.size; i++) {
            FixedVector ksStart = this.starts[i];
            FixedVector ksEnd = this.ends[i];
            short ksFlag = this.flags[i];

            int j;
            for (j = i - 1; j >= 0 && this.starts[j].x > ksStart.x; j--) {
                // Shift elements right
                this.starts[j + 1] = this.starts[j];
                this.ends[j + 1] = this.ends[j];
                this.flags[j + 1] = this.flags[j];
            }

            // Insert key
            this.starts[j + 1] = ksStart;
            this.ends[j + 1] = ksEnd;
            this.flags[j + 1] = ksFlag;
        }
    }

    // Restarts the sweep; each step sweeps the sprites in order of their left bound
    protected final void resetSweep() {
        // Must run before each pass. The cursor only moves forward, so sprites have to be fed in
        // ascending minX order.
        this.cursor = 0;
        this.activeCount = 0;
        this.activeLive = 0;
    }

    // Collects collisions between this edge list and one sprite
    // Sweeps edges in sorted order and appends results to scratch collision array
    protected final void collectCollisions(Level level, Sprite sprite) {
        if (!sprite.active) {
            return;
        }
        // Sprites that share a flag bit with the owner never collide with these edges.
        if ((sprite.flags & this.owner.flags) != 0) {
            return;
        }

        // Count down active edges that ended before the sprite starts
        for (int i = 0; i < this.activeCount; i++) {
            // Expired slots are set to -1 instead of removed. activeLive counts the slots that are
            // not -1.
            if (this.activeIndices[i] != -1 && this.ends[this.activeIndices[i]].x < sprite.minX) {
                this.activeLive--;
                this.activeIndices[i] = -1;
            }
        }

        // Advance the sweep cursor and register edges that begin within the sprite's projection
        boolean append;
        // i is kept across edges, so the search for a free slot resumes where it last stopped.
        for (int i = 0; this.cursor < this.size && this.starts[this.cursor].x < sprite.maxX; this.cursor++) {
            // An edge that ends left of this sprite is passed over for good. This is only valid
            // because later sprites have an equal or larger minX.
            if (this.ends[this.cursor].x < sprite.minX) {
                continue;
            }

            // Find an empty slot in active indices, otherwise append
            append = true;
            for (; i < this.activeCount; i++) {
                if (this.activeIndices[i] == -1) {
                    this.activeIndices[i] = this.cursor;
                    this.activeLive++;
                    append = false;
                    break;
                }
            }

            if (append) {
                this.activeIndices = Level.grow(this.activeIndices, this.activeCount);
                this.activeIndices[this.activeCount++] = this.cursor;
                this.activeLive++;
            }

            // Compact the active array when more than half its slots are empty
            if (this.activeCount > this.activeLive << 1) {
                this.activeCount = Level.trim(this.activeIndices, this.activeCount);
            }
        }

        // Test each active edge against the sprite via vertical range and per edge collision
        for (int i = 0; i < this.activeCount; i++) {
            int edge;
            // Skips edges whose y range does not overlap the sprite's vertical bounds.
            if ((edge = this.activeIndices[i]) >= 0 && sprite.minY <= Math.max(this.ends[edge].y, this.starts[edge].y) && Math.min(this.starts[edge].y, this.ends[edge].y) <= sprite.maxY) {
                ContactConstraint contact;
                if (sprite.shape instanceof CompositeShape) {
                    // Composite sprite: collide each part with the edge
                    int parts = ((CompositeShape)sprite.shape).partCount();
                    for (int p = 0; p < parts; p++) {
                        if ((contact = Collider.collideAtPair(sprite, p, this, edge)) != null) {
                            level.contacts = Level.grow(level.contacts, level.contactCount);
                            level.contacts[level.contactCount] = contact;
                            level.contactCount++;
                        }
                    }
                } else {
                    // Single shape sprite: collide directly with the edge
                    if ((contact = Collider.collideWithPair(sprite, this, edge)) != null) {
                        level.contacts = Level.grow(level.contacts, level.contactCount);
                        level.contacts[level.contactCount] = contact;
                        level.contactCount++;
                    }
                }
            }
        }
    }

    // Removes contacts that no longer collided and compacts the event array
    protected final void compactEvents() {
        // Recycle events whose needsUpdate flag is not set
        for (int i = 0; i < this.eventCount; i++) {
            // Events that were not marked needsUpdate this step are dropped. They go back to the
            // shared pool only while it has room, and pooled ones are marked needsUpdate again.
            if (this.events[i] != null && !this.events[i].needsUpdate) {
                if (Level.freeCount < Level.freeContacts.length) {
                    Level.freeContacts[Level.freeCount++] = this.events[i];
                    this.events[i].needsUpdate = true;
                }
                this.events[i] = null;
            }
        }
        // Two-pointer compaction moves live events from the back into gaps at the front, so order
        // is not kept. For example, [A,null,B,null,C] becomes [A,C,B] with a count of 3.
        int count = this.eventCount;
        int i = 0;
        for (int last = this.eventCount - 1; i < last; last--) {
            // Scan from the left for the first null slot
            for (; this.events[i] != null && i < last; i++) {
                // empty
            }

            // Scan from the right for the last live slot
            for (; this.events[last] == null && i < last; last--) {
                // empty
            }

            // Move the live event into the gap
            if (i < last) {
                this.events[i] = this.events[last];
                this.events[last] = null;
                count = last;
            }
        }
        // Trims trailing nulls, which the swap loop can leave behind.
        for (; count > 0 && this.events[count - 1] == null; count--) {
            // empty
        }
        this.eventCount = count;
    }

    // Appends a contact to the persisted contact list
    protected final void addEvent(ContactConstraint contact) {
        this.events = Level.grow(this.events, this.eventCount);
        this.events[this.eventCount] = contact;
        this.eventCount++;
    }

    // Writes the two endpoints of the edge referenced by contact into endpoints[0..1]
    public final void getEndpoints(FixedVector[] endpoints, ContactConstraint contact) {
        // The edge index is the offset on the owner's side of the contact.
        int index = contact.bodyA == this.owner ? contact.offsetA : contact.offsetB;
        endpoints[0] = this.starts[index];
        endpoints[1] = this.ends[index];
    }

    // Finds an active contact between sprite and edge
    protected final ContactConstraint findEvent(Sprite sprite, int indexA, int indexB) {
        for (int n = 0; n < this.eventCount; n++) {
            ContactConstraint contact;
            if ((contact = this.events[n]) != null) {
                if (contact.bodyA == sprite && indexA == contact.offsetA && indexB == contact.offsetB) {
                    return this.events[n];
                }
                // Also matches a contact stored with the two bodies in the opposite order.
                if (contact.bodyB == sprite && indexA == contact.offsetB && indexB == contact.offsetA) {
                    return this.events[n];
                }
            }
        }
        return null;
    }

    // Bounces live particles off this list's edges
    public final void collideWith(ParticleEmitter emitter) {
        // Relies on the edges being sorted by start x and the particles sorted by x with dead ones
        // last (see ParticleEmitter.update). headLive only moves forward.
        int headLive = 0;
        for (int i = 0; i < this.size; i++) {
            int j;

            // Advance headLive past particles whose position stayed left of this edge
            int live;
            // Skips a particle if it is dead or if both its current and previous x lie left of
            // this edge's start. Later edges start no further left, so it stays skipped.
            for (j = headLive; j < emitter.slots && (emitter.life[j] <= 0 || this.starts[i].x > emitter.posX[j] && this.starts[i].x > emitter.prevX[j]); j++) {
                // Skip dead or fully-behind particles
            }
            headLive = j;

            // Test particles that overlap this edge's x range
            for (live = headLive; live < emitter.slots && (emitter.life[live] <= 0 || this.ends[i].x > emitter.posX[live] || this.ends[i].x > emitter.prevX[live]); live++) {
                FixedVector v;
                if (emitter.life[live] > 0 && (v = Collider.clipEdges(this, i, emitter.posX[live], emitter.posY[live], emitter.prevX[live], emitter.prevY[live])) != null) {
                    emitter.bounceOff(v, live);
                }
            }
        }
    }

    // Returns this list's Sprite
    public final Sprite getOwner() {
        return this.owner;
    }
}
