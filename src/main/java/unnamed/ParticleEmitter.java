package unnamed;

import java.util.Random;

// Pooled particle emitter driven by a host Sprite
// Particles are simulated with verlet integration and culled by life
public final class ParticleEmitter {

    // Spawn cap ratio as loaded (4.12 fixed point)
    private int capacityScale;

    // Spawn rate ratio as loaded, and the spawn cap derived from the cap ratio
    private int spawnRateBase;
    /**
     * maxActive is the sprite count times the cap ratio. For example, 10 sprites with a ratio of
     * 2048 give 5.
     */
    private int maxActive;

    // Spawn rate derived from its ratio
    private int spawnRate;
    /**
     * Each spawn adds 4096, and every update subtracts spawnRate with jitter, never going below 0.
     * Spawning stops once it reaches maxActive.
     */
    private int spawnAccumulator;
    private int lifeBase;
    private int lifeVariance;
    protected int slots;

    // Collision and motion tuning
    private int restitution;
    private int gravity;
    private int friction;

    // Host sprite for integration
    private Sprite parent;

    // Local emission region and relative flag
    private FixedVector rangeStart;
    private FixedVector rangeEnd;
    private boolean relative;

    // Initial speed base & variance along emission direction
    private int speedBase;
    private int speedVariance;

    // Launch angle and variance
    private int directionBase;
    private int directionVariance;
    boolean active;

    // SoA particle storage
    protected int[] posX;
    protected int[] posY;
    protected int[] prevX;
    protected int[] prevY;

    // Life in frames
    protected short[] life;

    // Random source for spawn jitter
    private Random random;

    // Scratch rotators and vectors shared across calls
    private static Matrix2D rotator;
    private static FixedVector scratchA;
    private static FixedVector scratchB;

    // Optional behaviour
    private Effect behaviour;

    // Emitter with default tuning
    private ParticleEmitter() {
        this.random = new Random();
        this.parent = null;
        this.slots = 0;
        this.spawnAccumulator = 0;
        this.spawnRateBase = 0;
        this.capacityScale = 4096;
        this.lifeBase = 0;
        this.lifeVariance = 0;
        this.restitution = 2048;
        this.gravity = 4096;
        this.friction = 0;
        this.active = true;
        this.speedBase = 4096;
        this.speedVariance = 0;
        this.directionBase = 0;
        this.directionVariance = 0;
        this.behaviour = null;
    }

    // Emitter with the given slot capacity
    private ParticleEmitter(int slotCount) {
        this();
        this.allocate(slotCount);
    }

    // Shallow-copies another emitter and copies its behaviour
    private ParticleEmitter(ParticleEmitter other) {
        // The particle arrays are new and their life is zero, so every slot starts free. parent
        // and the range vectors are shared with the source, the behaviour is copied, and the
        // accumulator restarts at 0.
        this(other.slots);
        this.capacityScale = other.capacityScale;
        this.maxActive = other.maxActive;
        this.spawnRateBase = other.spawnRateBase;
        this.spawnRate = other.spawnRate;
        this.lifeBase = other.lifeBase;
        this.lifeVariance = other.lifeVariance;
        this.parent = other.parent;
        this.rangeStart = other.rangeStart;
        this.rangeEnd = other.rangeEnd;
        this.relative = other.relative;
        this.speedBase = other.speedBase;
        this.speedVariance = other.speedVariance;
        this.directionBase = other.directionBase;
        this.directionVariance = other.directionVariance;
        this.restitution = other.restitution;
        this.gravity = other.gravity;
        this.friction = other.friction;
        if (other.behaviour != null) {
            this.behaviour = other.behaviour.copy();
        }
    }

    // Returns a clone with its parent remapped by group index
    public final ParticleEmitter copyRemapped(Sprite[] map) {
        ParticleEmitter clone = new ParticleEmitter(this);
        if (this.parent != null) {
            if (map == null) {
                clone.parent = this.parent;
            } else {
                // The map is indexed by the parent's groupId. A null map keeps the same parent.
                clone.parent = map[this.parent.groupId];
            }
        }
        return clone;
    }

    // Returns the next free (dead) slot index at or after from, or -1
    private int findFreeSlot(int from) {
        while (from < this.slots) {
            if (this.life[from] <= 0) {
                return from;
            }
            from++;
        }
        return -1;
    }

    // Spawns new particles, integrates live ones and keeps them sorted by x
    public final void update(int dt) {
        ParticleEmitter emitter = this;
        int i = emitter.findFreeSlot(0);

        // Spawn particles while under the cap and free slots remain
        while (emitter.spawnAccumulator < emitter.maxActive && i != -1) {
            // The jitter lies in [-2048, 2047], so life ranges over base ± variance/2.
            int lifeTicks = emitter.lifeBase + ((int)(((emitter.random.nextInt() & 0xfff) - 2048) * (long)emitter.lifeVariance) >> 12);
            emitter.life[i] = (short)(TrigTable.fixedDivide(lifeTicks, dt) >> 12);

            // t/4096 picks a point along the segment from rangeStart to rangeEnd.
            long t = emitter.random.nextInt() & 0xfff;
            if (emitter.parent == null) {
                // Detached emitter spawns inside world space range
                emitter.posX[i] = emitter.rangeStart.x + (int)(t * (emitter.rangeEnd.x - emitter.rangeStart.x) >> 12);
                emitter.posY[i] = emitter.rangeStart.y + (int)(t * (emitter.rangeEnd.y - emitter.rangeStart.y) >> 12);
            } else if (emitter.relative) {
                // Relative emitter: parent position plus local offsets
                emitter.posX[i] = emitter.parent.position.x + emitter.rangeStart.x + (int)(t * (emitter.rangeEnd.x - emitter.rangeStart.x) >> 12);
                emitter.posY[i] = emitter.parent.position.y + emitter.rangeStart.y + (int)(t * (emitter.rangeEnd.y - emitter.rangeStart.y) >> 12);
            } else {
                // Attached emitter: local offsets transformed by the parent, plus its position
                ParticleEmitter.scratchA.setXY(emitter.rangeStart.x + (int)(t * (emitter.rangeEnd.x - emitter.rangeStart.x) >> 12), emitter.rangeStart.y + (int)(t * (emitter.rangeEnd.y - emitter.rangeStart.y) >> 12));
                emitter.parent.getTransform().transformPointInto(ParticleEmitter.scratchA, ParticleEmitter.scratchB);
                emitter.posX[i] = ParticleEmitter.scratchB.x + emitter.parent.position.x;
                emitter.posY[i] = ParticleEmitter.scratchB.y + emitter.parent.position.y;
            }

            // Randomized launch angle
            int jitter = (emitter.random.nextInt() & 0xfff) - 2048;
            int base = emitter.directionBase + (int)((long)emitter.directionVariance * jitter >> 12);
            // Only non-relative attached emitters turn with their parent.
            if (!emitter.relative && emitter.parent != null) {
                base += emitter.parent.angle;
            }
            int theta = TrigTable.normalizeAngle(base);

            // Uses the parent velocity plus speed for an initial velocity
            ParticleEmitter.rotator.setRotation(theta);
            long speedJitter = (emitter.random.nextInt() & 0xfff) - 2048;
            // Rotating (speed, 0) by theta gives the launch velocity.
            ParticleEmitter.rotator.transformInto(emitter.speedBase + (int)(emitter.speedVariance * speedJitter >> 12), 0, ParticleEmitter.scratchA);
            FixedVector vel = ParticleEmitter.scratchA;

            // Offsets previous position by the per frame velocity
            if (emitter.parent != null) {
                vel.x += emitter.parent.velocity.x;
                vel.y += emitter.parent.velocity.y;
            }
            // Setting prev to pos minus velocity*dt makes the next Verlet step move the particle
            // by that amount.
            vel.scale(dt);
            emitter.prevX[i] = emitter.posX[i] - vel.x;
            emitter.prevY[i] = emitter.posY[i] - vel.y;
            emitter.spawnAccumulator += 4096;
            // If the new life is zero or less, the same slot is returned and reused.
            i = emitter.findFreeSlot(i);
        }

        // Decay the spawn accumulator with randomized jitter
        int jitter = (emitter.random.nextInt() & 0xfff) - 2048;
        emitter.spawnAccumulator = Math.max(0, emitter.spawnAccumulator - emitter.spawnRate - (int)((long)jitter * emitter.spawnRate >> 12));
        // With friction 0 the damping is 4096 and the faster path below is used. A friction of 410
        // keeps about 90% of the velocity each step.
        int damping = 4096 - friction;

        // Integrates and ages live particles, with friction damping
        for (int p = 0; p < emitter.slots; p++) {
            if (emitter.life[p] > 0) {
                int ptx = emitter.posX[p];
                int pty = emitter.posY[p];
                if (damping != 4096) {
                    // Apply friction scaling on verlet velocity
                    emitter.posX[p] += (int)((long)damping * (emitter.posX[p] - emitter.prevX[p])) >> 12;
                    emitter.posY[p] += (int)((long)damping * (emitter.posY[p] - emitter.prevY[p])) >> 12;
                } else {
                    // Advance without friction
                    emitter.posX[p] += emitter.posX[p] - emitter.prevX[p];
                    emitter.posY[p] += emitter.posY[p] - emitter.prevY[p];
                }
                emitter.prevX[p] = ptx;
                emitter.prevY[p] = pty;
                emitter.life[p]--;
            }
        }

        // Sorts live particles by x with insertion sort, moving dead ones behind them
        ParticleEmitter self = this;
        // Dead particles count as larger than any live one. After this, live particles sit at the
        // front in ascending x, which EdgeList.collideWith depends on.
        for (int slot = 1; slot < self.slots; slot++) {
            if (self.life[slot] > 0) {
                int pax = self.posX[slot];
                int pay = self.posY[slot];
                short pool = self.life[slot];
                int ppx = self.prevX[slot];
                int ppy = self.prevY[slot];

                // Shift particles right past dead ones and larger x
                int prev;
                for (prev = slot - 1; prev >= 0 && (self.posX[prev] > pax || self.life[prev] <= 0); prev--) {
                    self.posX[prev + 1] = self.posX[prev];
                    self.posY[prev + 1] = self.posY[prev];
                    self.life[prev + 1] = self.life[prev];
                    self.prevX[prev + 1] = self.prevX[prev];
                    self.prevY[prev + 1] = self.prevY[prev];
                }

                // Inserts the saved particle into its sorted slot
                self.posX[prev + 1] = pax;
                self.posY[prev + 1] = pay;
                self.life[prev + 1] = pool;
                self.prevX[prev + 1] = ppx;
                self.prevY[prev + 1] = ppy;
            }
        }
    }

    // Applies a constant force to all live particles scaled by dt squared * gravity
    public final void applyForce(FixedVector force, int dt) {
        // Both dt² and gravity are fixed point, hence the shift by 24. dt 4096 with gravity 4096
        // gives 4096.
        int scaledDt = (int)(((long)dt * dt) * this.gravity >> 24);
        for (int i = 0; i < this.slots; i++) {
            if (this.life[i] > 0) {
                this.posX[i] += (int)((scaledDt * (long)force.x)) >> 12;
                this.posY[i] += (int)((scaledDt * (long)force.y)) >> 12;
            }
        }
    }

    // Reflects the particle at index off the contact vector with restitution
    protected final void bounceOff(FixedVector contact, int index) {
        // Both positions move out by the penetration vector, so the shift does not change the
        // velocity.
        this.posX[index] -= contact.x;
        this.posY[index] -= contact.y;
        this.prevX[index] -= contact.x;
        this.prevY[index] -= contact.y;
        // Normalizes the caller's vector in place.
        contact.normalizeApprox();

        // Position delta; cancel its component along the contact normal
        ParticleEmitter.scratchB.setXY(this.posX[index] - this.prevX[index], this.posY[index] - this.prevY[index]);
        ParticleEmitter.scratchA.set(contact);
        // Adding the velocity's projection onto the normal to prev removes the normal component of
        // the velocity.
        ParticleEmitter.scratchA.scale((ParticleEmitter.scratchB.x * (long)contact.x + ParticleEmitter.scratchB.y * (long)contact.y) >> 12);
        this.prevX[index] += ParticleEmitter.scratchA.x;
        this.prevY[index] += ParticleEmitter.scratchA.y;

        // Scales by the restitution factor
        ParticleEmitter.scratchA.scale((long)this.restitution);
        // The normal velocity ends as -restitution times its old value. With 2048, the particle
        // rebounds at half speed.
        this.posX[index] -= ParticleEmitter.scratchA.x;
        this.posY[index] -= ParticleEmitter.scratchA.y;
    }

    // Parent sprite owning this emitter, may be null
    public final Sprite getParent() {
        return this.parent;
    }

    // Allocates SoA arrays for the requested slot count
    private void allocate(int slotCount) {
        if (this.slots != slotCount) {
            this.slots = slotCount;
            this.posX = new int[slotCount];
            this.posY = new int[slotCount];
            this.prevX = new int[slotCount];
            this.prevY = new int[slotCount];
            this.life = new short[slotCount];
        }
    }

    // Reads a particle emitter from the stream
    public static ParticleEmitter load(DataReader reader, Level level, Effect behaviour) {
        ParticleEmitter emitter = new ParticleEmitter();

        // Parent sprite index
        emitter.parent = level.getSprite(reader.readByte());
        emitter.relative = reader.readByte() != 0;

        // Emission box in the parent's local frame
        emitter.rangeStart = reader.readVec2();
        emitter.rangeEnd = reader.readVec2();

        // Launch direction with variance
        int direction = reader.readFixed();
        int directionVar = reader.readFixed();
        emitter.directionBase = direction;
        emitter.directionVariance = directionVar;

        // Speed with variance
        int speed = reader.readFixed();
        int speedVar = reader.readFixed();
        emitter.speedBase = speed;
        emitter.speedVariance = speedVar;

        // Spawn tuning
        int maxCountRatio = reader.readFixed();
        int rate = reader.readFixed();
        // Cap and rate are scaled by the sprite count at load time and are not updated afterwards.
        int sz = level.getSpriteCount();

        // Scales the spawn cap and rate to the sprite population
        emitter.capacityScale = maxCountRatio;
        emitter.maxActive = (int)(sz * (long)maxCountRatio) >> 12;
        emitter.spawnRateBase = rate;
        emitter.spawnRate = (int)(sz * (long)rate) >> 12;

        // Particle lifetime with variance
        int life = reader.readFixed();
        int lifeVar = reader.readFixed();
        emitter.lifeBase = life;
        emitter.lifeVariance = lifeVar;

        // Pool size
        emitter.allocate(reader.readInt());

        // Bounce, force and friction parameters
        int restitution = reader.readFixed();
        emitter.restitution = restitution;
        int gravity = reader.readFixed();
        emitter.gravity = gravity;
        emitter.friction = reader.readFixed();

        // Headers above 1792 carry an extra string and an optional behaviour
        if (reader.getHeader() > 1792) {
            // The string is read only to advance the stream; its value is discarded.
            reader.readString();
            if (behaviour != null) {
                // Each emitter gets its own instance from the template. Older headers get no
                // behaviour even when one is passed.
                emitter.behaviour = behaviour.spawn();
            }
        }
        return emitter;
    }

    // Shared scratch objects
    static {
        ParticleEmitter.rotator = new Matrix2D();
        ParticleEmitter.scratchA = new FixedVector();
        ParticleEmitter.scratchB = new FixedVector();
    }
}
