/*
 * Clears level 1 with one drag and checks the record store written on clearing. It then goes on to
 * level 2, throws every dart away to lose, and checks that trying again keeps the level while
 * resetting the score and the darts.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LevelEndTest {
    @Test
    public void clearedUnlocksTheNextLevelLostOffersTryAgain() throws Exception {
        Host.start();
        Host.toMainMenu();
        DartGame game = Host.startLevel(1);
        Host.drag(60, 150, 360, 100);
        Host.waitFor("LEVEL CLEARED!", () -> game.getState() == 7);
        // Record 0 holds the score, and record 1 holds "0" once level 2 is open.
        String[] saved = Host.records("Balloonslevel");
        assertEquals("" + DartGame.score, saved[0]);
        assertEquals("level 2 unlocked", "0", saved[1]);
        assertEquals("-1", saved[2]);

        Host.tap(380, 225);
        assertEquals("the next level", 13, game.getState());
        Host.tap(200, 120);
        // Four darts are thrown away, the same number dartsLeft returns to after trying again.
        for (int i = 0; i < 4; i++)
            Host.throwAway(game);
        Host.waitFor("YOU LOST!", () -> game.getState() == 5);
        Host.waitFor("Try again to settle", () -> Host.field(game, "tryAgainOffset").equals(0));
        Host.tap(200, 175);
        assertEquals(13, game.getState());
        assertEquals(0, DartGame.score);
        assertEquals(4, Host.field(game, "dartsLeft"));
        assertEquals(2, Host.field(game, "levelNumber"));
    }
}
