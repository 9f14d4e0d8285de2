/*
 * Seeds the level records with progress, then plays one scenario per rule. Each special balloon is
 * hit by placing the current dart beside it with touch instead of aiming a throw. Its effect is
 * then checked through the world's sprites, the dart count, the next dart's size or the static
 * score.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** the unlock rule, the special balloons' effects and the last level */
public class RulesTest {
    private static void touch(DartGame game, Sprite balloon) {
        // Holding the game's monitor keeps any code that also locks on the game from moving the
        // dart between reading the balloon's position and placing it.
        synchronized (game) {
            // just touching, from the left: a dart kept from the level before may be a large one
            Sprite dart = Host.dart(game);
            FixedVector at = balloon.getPosition();
            // The dart goes 5 pixels plus its own size (getSize() >> 12) left of the balloon at
            // the same height; a size-15 dart beside a balloon at x 138 is put at x 118.
            dart.setPosition(FixedVector.fromInts(at.ceilX() - (dart.getShape().getSize() >> 12) - 5, at.ceilY()));
        }
    }

    private static boolean inWorld(DartGame game, Sprite body) {
        BalloonPainter world = Host.world(game);
        // Compares by identity, so a body counts only while that exact Sprite object is in the
        // world.
        for (int i = 0; i < world.getSpriteCount(); i++) {
            if (world.getSprite(i) == body)
                return true;
        }
        return false;
    }

    private static String[] progress(int unlocked, String firstBest) {
        String[] records = new String[30];
        for (int i = 0; i < 30; i++)
            records[i] = i + 1 < unlocked ? "" + ByteTables.targetScores[i] : i + 1 == unlocked ? "0" : "-1";
        // Level 1's entry is overwritten last, so firstBest replaces its target even when level 1
        // is below unlocked.
        records[0] = firstBest;
        return records;
    }

    @Test
    public void unlockRuleSpecialBalloonsAndTheLastLevel() throws Exception {
        Host.start();
        Host.toMainMenu();
        Host.setRecords("Balloonslevel", progress(2, "29"));
        Host.tap(200, 38);
        Host.tap(164, 60);
        assertEquals("below level 1's target level 2 stays locked", 0, Host.game().getState());
        Host.screen.keyPressed(-7);

        // progress(30, "30") records every level up to 30 as reached, with "30" as level 1's best.
        Host.setRecords("Balloonslevel", progress(30, "30"));
        DartGame level30 = Host.startLevel(30);
        Host.drag(60, 150, 360, 100);
        Host.waitFor("YOU WON!", () -> level30.getState() == 4);
        // After the last level, the tap that gives the leave confirmation in ProgressTest goes
        // straight to the main menu.
        Host.tap(20, 225);
        assertEquals(2, Host.screen.getState());

        DartGame game = Host.startLevel(1);
        Sprite three = Host.body(game, 3, 138, 168);
        touch(game, three);
        Host.waitFor("three darts", () -> !inWorld(game, three));
        assertEquals(1, DartGame.score);
        Host.throwAway(game);
        assertEquals("the three-dart dart", 15, Host.dart(game).getShape().getSize() >> 12);

        Sprite chain = Host.body(game, 2, 248, 168);
        Sprite far = Host.body(game, 13, 358, 146);
        touch(game, chain);
        // Waiting on the distant body at (358, 146) rather than on the touched one shows the burst
        // spread along the row.
        Host.waitFor("the chain", () -> !inWorld(game, far));
        assertTrue(DartGame.score >= 31);
        Host.leave();

        DartGame level2 = Host.startLevel(2);
        touch(level2, Host.body(level2, 4, 138, 168));
        Host.waitFor("an extra dart", () -> Host.field(level2, "dartsLeft").equals(5));
        Host.leave();

        DartGame level3 = Host.startLevel(3);
        touch(level3, Host.body(level3, 5, 138, 168));
        Host.throwAway(level3);
        assertEquals("the bonus dart", 20, Host.dart(level3).getShape().getSize() >> 12);
        Host.leave();

        DartGame level4 = Host.startLevel(4);
        Sprite near = Host.body(level4, 11, 160, 124);
        Sprite outside = Host.body(level4, 2, 226, 168);
        touch(level4, Host.body(level4, 6, 138, 168));
        Host.waitFor("the bomb", () -> !inWorld(level4, near));
        // The bomb must remove the nearby body at (160, 124) yet leave the one at (226, 168).
        assertTrue(inWorld(level4, outside));
        Host.leave();

        DartGame level6 = Host.startLevel(6);
        Sprite frozen = Host.body(level6, 10, 160, 190);
        touch(level6, Host.body(level6, 8, 138, 168));
        // Both must hold at once: the frozen body has been made active and is already out of the
        // world.
        Host.waitFor("the ice to drop its neighbours", () -> frozen.getActive() && !inWorld(level6, frozen));
        Host.leave();

        DartGame level7 = Host.startLevel(7);
        Sprite spike = Host.body(level7, 9, 138, 168);
        touch(level7, spike);
        Host.waitFor("the spike", spike::getActive);
        assertTrue(spike.getCollidable());
        // DartGame.score is static but reads 1 here after at least 31 on level 1, so starting a
        // level resets it.
        assertEquals(1, DartGame.score);
        Host.waitFor("the spike to fall", () -> spike.getPosition().ceilY() > 180);
        assertFalse(Host.world(level7).getSprite(0).getActive());
    }
}
