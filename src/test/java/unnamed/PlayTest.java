/*
 * Plays level 1 with two drags. The first aims the dart into a block, which holds it without
 * removing any sprite. The second flies over the block and bursts the balloons for at least 31
 * points, leaving only two sprites and no dart.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlayTest {
    @Test
    public void aDartIsTakenByABlockThenBurstsARowOfBalloons() throws Exception {
        Host.start();
        Host.toMainMenu();
        DartGame game = Host.startLevel(1);
        assertEquals("the bottom bar", 0x141446, Host.pixel(340, 236));
        BalloonPainter world = Host.world(game);
        int bodies = world.getSpriteCount();

        Sprite first = Host.dart(game);
        Host.drag(100, 220, 180, 44);
        Host.waitFor("the block to take the dart", () -> first.getPosition().ceilX() > 60);
        Host.waitFor("the next dart", () -> Host.dart(game) != null && Host.dart(game) != first);
        assertTrue(first.getPosition().ceilX() < 100);
        assertEquals(4, Host.field(game, "dartsLeft"));
        assertEquals(bodies, world.getSpriteCount());

        Sprite dart = Host.dart(game);
        Host.drag(60, 150, 360, 100);
        int highest = 180;
        // Polls every 5 ms while this dart is still the current one, keeping the smallest y seen.
        // Because highest starts at 180, a dart never sampled above y 175 fails the check.
        while (Host.dart(game) == dart) {
            highest = Math.min(highest, dart.getPosition().ceilY());
            Thread.sleep(5);
        }
        assertTrue("flew up, then fell", highest < 175 && dart.getPosition().ceilY() > 200);
        assertTrue(DartGame.score >= 31);
        assertEquals("the thrower and the block are left", 2, world.getSpriteCount());
        assertNull(Host.dart(game));
    }
}
