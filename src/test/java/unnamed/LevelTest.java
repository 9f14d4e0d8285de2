/*
 * Tests Level on its own, without the emulator. The worlds come from a blank level file or from a
 * file the tests write byte by byte with every section. The tests add bodies through small helpers
 * and call step a set number of times. They then check falling, resting, bouncing, pass-through
 * rules, copying, removal, determinism and the shipped level files. everySection writes the file
 * through the static stream out, which ints and bytes share.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LevelTest {
    private static Level blank() {
        // The blank file has no bodies, as the last test asserts.
        return Level.load(new DataReader("/physics/blank.phy"));
    }

    private static Sprite add(Level level, int x, int y, Balloon shape, boolean active) {
        // addSprite gives the body the next slot, so the first body added to a blank world is
        // getSprite(0).
        Sprite sprite = new Sprite(x, y, shape, active);
        level.addSprite(sprite);
        return sprite;
    }

    private static Balloon square(int half) {
        // The four corners sit at plus or minus half, so the side is twice half.
        return new Balloon(new FixedVector[] {FixedVector.fromInts(-half, -half), FixedVector.fromInts(-half, half),
                FixedVector.fromInts(half, half), FixedVector.fromInts(half, -half)});
    }

    private static void run(Level level, int steps) {
        for (int i = 0; i < steps; i++)
            level.step();
    }

    @Test
    public void onlyActiveMovableBodiesFall() {
        Level level = blank();
        Sprite falling = add(level, 50, 0, Balloon.createCircle(5), true);
        Sprite inactive = add(level, 100, 0, Balloon.createCircle(5), false);
        Sprite held = add(level, 150, 0, Balloon.createCircle(5), true);
        held.setMovable(false);
        run(level, 10);
        // ten steps of 0.1 under 100 px per unit squared: 100 * 0.1 * 0.1 * (1 + ... + 10) = 55 px
        assertEquals(55, falling.getPosition().ceilY(), 1);
        // Compared as the raw fixed-point value, so the body must not have moved at all.
        assertEquals(0, inactive.getPosition().y);
        assertEquals(0, held.getPosition().y);
    }

    @Test
    public void aBodyRestsOnABlockUnlessItPassesThrough() {
        Level level = blank();
        // The block is inactive at y 100 with half side 12, so its top lies at 88.
        add(level, 100, 100, square(12), false);
        Sprite resting = add(level, 100, 40, Balloon.createCircle(10), true);
        Sprite ghost = add(level, 100, 40, Balloon.createCircle(10), true);
        ghost.setCollidable(false);
        Sprite sameGroup = add(level, 100, 40, Balloon.createCircle(10), true);
        // sameGroup shares flag 3 with the block, and all three circles share flag 4.
        sameGroup.setFlag(3);
        level.getSprite(0).setFlag(3);
        resting.setFlag(4);
        ghost.setFlag(4);
        sameGroup.setFlag(4);
        run(level, 60);
        // A circle of radius 10 resting on the top at 88 has its centre near 88 - 10 = 78.
        assertEquals(78, resting.getPosition().ceilY(), 2);
        assertEquals(0, resting.getVelocity().ceilY(), 2);
        assertTrue(ghost.getPosition().ceilY() > 150);
        assertTrue(sameGroup.getPosition().ceilY() > 150);
    }

    @Test
    public void aThrownBodyBouncesOffABlock() {
        Level level = blank();
        // No gravity, so only the impulse moves the ball.
        level.setGravity(new FixedVector());
        Balloon block = square(12);
        block.setRestitution(4096);
        add(level, 200, 100, block, false);
        Balloon ball = Balloon.createCircle(5);
        ball.resetRestitution(80);
        Sprite thrown = add(level, 100, 100, ball, true);
        // An impulse of 300 units applied over a step of 4096, one unit.
        thrown.applyImpulse(FixedVector.fromInts(300, 0), 4096);
        run(level, 20);
        // The ball starts at x 100. The block's left face is at 188, so a ball of radius 5 meets
        // it at 183. It must come back moving left and end up left of 170.
        assertTrue(thrown.getVelocity().x < 0);
        assertTrue(thrown.getPosition().ceilX() < 170);
    }

    @Test
    public void aCopyMovesOnItsOwn() {
        Level level = blank();
        add(level, 50, 0, Balloon.createCircle(5), true);
        // The copy constructor is used directly, so stepping the copy must leave the original body
        // at y 0.
        Level copy = new Level(level);
        run(copy, 5);
        assertEquals(0, level.getSprite(0).getPosition().y);
        assertTrue(copy.getSprite(0).getPosition().y > 0);
        assertTrue(copy.getSprite(0) != level.getSprite(0));
    }

    private static DataOutputStream out;

    private static void ints(int... values) throws Exception {
        for (int i = 0; i < values.length; i++)
            out.writeInt(values[i]);
    }

    private static void bytes(int... values) throws Exception {
        for (int i = 0; i < values.length; i++)
            out.writeByte(values[i]);
    }

    /** a file with every section: shapes, a composite, bodies, a joint, a spring, a motor, a floor, a script, an event, an emitter */
    private static Level everySection() throws Exception {
        // Written next to the compiled test class, so load can read it by the resource path
        // /unnamed/every.phy.
        File file = new File(new File(LevelTest.class.getResource("LevelTest.class").toURI()).getParentFile(), "every.phy");
        out = new DataOutputStream(new FileOutputStream(file));
        int one = 4096;
        // Header, then gravity of 100 units downward, a step of 410, and flags 2, which turns
        // friction on because 2 & 3 is 2.
        ints(0x0500, 0, 100 * one, 410, 2);
        // Two shape records follow.
        ints(2);
        bytes(1);
        ints(0, 5 * one, 0, 0, one);
        bytes(4);
        ints(-10 * one, -10 * one, -10 * one, 10 * one, 10 * one, 10 * one, 10 * one, -10 * one, 0, 0, one);
        // One composite shape.
        ints(1);
        bytes(2, 0, 1);
        ints(0);
        // Three bodies at x 30, 40 and 230, all at y 20. Body i takes shape index i, so body 2
        // gets the composite.
        ints(3);
        for (int i = 0; i < 3; i++) {
            ints(new int[] {30, 40, 230}[i] * one, 20 * one, 0, 0, 0, 0);
            bytes(i, 3);
            ints(0);
        }
        // One joint, then one spring, then one motor. That makes constraint index 2 the motor.
        ints(1);
        bytes(0);
        ints(0, 0);
        bytes(1);
        ints(0, 0);
        bytes(0);
        ints(1);
        bytes(0);
        ints(0, 0);
        bytes(1);
        ints(0, 0, 10 * one, 0);
        ints(1);
        bytes(1);
        ints(0, 0, one);
        // The landscape section starts here. The test expects bodies to stay above y 150.
        bytes(1);
        ints(2, 0, 150 * one, 100 * one, 150 * one);
        bytes(0);
        ints(100 * one, 150 * one, 400 * one, 150 * one);
        bytes(0, 0);
        ints(0, 0, one);
        // One script, bound to body 2 by its first byte.
        ints(1);
        bytes(2, 0, 1, 2);
        ints(10 * one, 0);
        bytes(0);
        // One event, then one emitter.
        ints(1);
        bytes(1, 0, 0, 255, 0);
        ints(0, 0, 0, 0);
        ints(1);
        bytes(1, 0);
        ints(0, 0, 10 * one, 0, 0, 0, one, 0, one, 0, one, 0, 8, one / 2, one, 0);
        out.close();
        return Level.load(new DataReader("/unnamed/every.phy"));
    }

    @Test
    public void aFileWithEverySectionLoadsAndRuns() throws Exception {
        Level level = everySection();
        assertEquals(3, level.getSpriteCount());
        assertEquals(3, level.getConstraints().length);
        assertTrue(level.getSprite(2).getShape() instanceof CompositeShape);
        run(level, 60);
        for (int i = 0; i < 3; i++)
            assertTrue(level.getSprite(i).getPosition().ceilY() < 150);
        assertTrue(level.getSprite(0).getPosition().ceilX() < 100);
        assertTrue(level.getSprite(2).getPosition().ceilX() > 230);
    }

    @Test
    public void aPinnedMotorAndAnEmitterKeepTheirRates() throws Exception {
        Level level = everySection();
        // -100 << 12 is -409600. Constraint 2 is the motor, and a direct solve with 410 must
        // report it unsolved.
        level.getSprite(1).spin = -100 << 12;
        assertFalse("the spin changes by the most the motor allows", level.getConstraints()[2].solve(410));
        run(level, 5);
        // The emitters array is read through Host.field. Slots with life above zero are counted,
        // and after 5 steps exactly one must be alive.
        ParticleEmitter emitter = ((ParticleEmitter[]) Host.field(level, "emitters"))[0];
        int live = 0;
        for (int i = 0; i < emitter.slots; i++)
            live += emitter.life[i] > 0 ? 1 : 0;
        assertEquals("a rate of 0 spawns none after the first", 1, live);
    }

    @Test
    public void segmentsCrossOnlyWithinThemAndAMovedBodyMovesItsCorners() {
        FixedVector at = new FixedVector();
        // The horizontal segment from x 0 to x 10 is crossed by a vertical segment from y -1 to y
        // 10 at x 5. Starting the vertical segment at y 1 leaves no crossing.
        assertTrue(FixedVector.intersectLines(FixedVector.fromInts(0, 0), FixedVector.fromInts(10, 0),
                FixedVector.fromInts(5, -1), FixedVector.fromInts(5, 10), at));
        assertEquals(5, at.ceilX());
        assertFalse("the lines cross before the second begins", FixedVector.intersectLines(FixedVector.fromInts(0, 0),
                FixedVector.fromInts(10, 0), FixedVector.fromInts(5, 1), FixedVector.fromInts(5, 10), at));

        Sprite block = new Sprite(0, 0, square(10), false);
        int left = block.getTransformedPoints()[0].x;
        block.setPosition(FixedVector.fromInts(50, 0));
        // Moving by 50 units moves the first corner by 50 << 12 = 204800 in raw fixed point.
        assertEquals(left + (50 << 12), block.getTransformedPoints()[0].x);
    }

    /** a block dropped onto the floor, with or without two touching blocks far from it: where it is after each step */
    private static String landing(boolean pair) throws Exception {
        Level level = everySection();
        // Removing slot 0 shifts the rest down, so this loop removes every file body and the
        // constraints attached to them.
        while (level.getSpriteCount() > 0)
            level.removeSprite(level.getSprite(0));
        if (pair) {
            // Squares of half 10 at x 50 and 68 overlap by 2, so they form a contact each step.
            // Both are active but not movable.
            add(level, 50, 50, square(10), true).setMovable(false);
            add(level, 68, 50, square(10), true).setMovable(false);
        }
        // The bottom starts at 148.
        Sprite block = add(level, 300, 138, square(10), true);
        String path = "";
        // Records the raw y after each of 30 steps.
        for (int i = 0; i < 30; i++) {
            level.step();
            path += block.getPosition().y + " ";
        }
        return path;
    }

    @Test
    public void aBlockLandsOnTheFloorAsIfAloneWhileOtherBlocksTouch() throws Exception {
        // The two paths must match exactly, step for step.
        assertEquals(landing(false), landing(true));
    }

    @Test
    public void aStringReadInPiecesKeepsTheReaderInStep() throws Exception {
        DataReader reader = new DataReader();
        // Closing before any stream is set must not throw.
        reader.close(); // no stream yet
        java.lang.reflect.Field stream = DataReader.class.getDeclaredField("stream");
        stream.setAccessible(true);
        // The private stream is replaced with one that returns at most one byte per read.
        // readString must therefore gather the length-2 string over several reads and leave the
        // int 7 next in the stream.
        stream.set(reader, new ByteArrayInputStream(new byte[] {0, 0, 0, 2, 'a', 'b', 0, 0, 0, 7}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals("ab", reader.readString());
        assertEquals(7, reader.readInt());
    }

    @Test
    public void aRemovedBodyTakesItsConstraintsAlong() throws Exception {
        Level level = everySection();
        Sprite kept = level.getSprite(1);
        // Removing body 0 drops the joint and the spring, and the old body 1 moves to slot 0.
        level.removeSprite(level.getSprite(0));
        assertEquals(2, level.getSpriteCount());
        assertEquals(kept, level.getSprites()[0]);
        assertEquals(1, level.getConstraints().length);
        assertTrue(level.getConstraints()[0] instanceof Balloon2);
        run(level, 5);
    }

    @Test
    public void everyLevelHasItsThrowerAndTarget() {
        // In each of levels 1 to 30, exactly one body must have 3 transformed points. At least the
        // level's entry in targetScores must be one-point bodies whose shape mass is 2 or more.
        assertEquals(0, blank().getSpriteCount());
        for (int n = 1; n <= 30; n++) {
            Level level = Level.load(new DataReader("/physics/levels/level" + n + ".phy"));
            int throwers = 0;
            int balloons = 0;
            for (int i = 0; i < level.getSpriteCount(); i++) {
                int points = level.getSprite(i).getTransformedPoints().length;
                throwers += points == 3 ? 1 : 0;
                balloons += points == 1 && level.getSprite(i).getShape().getMass() >= 2 ? 1 : 0;
            }
            assertEquals(1, throwers);
            assertTrue("level " + n, balloons >= ByteTables.targetScores[n - 1]);
        }
    }
}
