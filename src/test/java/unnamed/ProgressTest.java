/*
 * Clears level 1 with one throw and leaves through the confirmation at screen state 8. It then
 * checks that level 2's button is drawn open and that tapping it starts the level (game state 13,
 * where a locked level stays at 0).
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProgressTest {
    @Test
    public void aClearedLevelStaysUnlockedAtTheNextPlay() throws Exception {
        Host.start();
        Host.toMainMenu();
        DartGame game = Host.startLevel(1);
        Host.drag(60, 150, 360, 100);
        Host.waitFor("LEVEL CLEARED!", () -> game.getState() == 7);
        Host.tap(20, 225);
        assertEquals(8, Host.screen.getState());
        Host.tap(100, 145);
        assertEquals(2, Host.screen.getState());

        Host.tap(200, 38);
        assertEquals("level 2 open", 0xffd25a, Host.pixel(144, 80));
        Host.tap(164, 60);
        assertEquals(13, game.getState());
    }
}
