/*
 * Walks the pause screen (state 9, opened at 380, 225) through resume, the sound toggle, help,
 * restart and leave. Restart and leave each ask first, at states 13 and 8, where (300, 145) says
 * no and (100, 145) says yes.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseTest {
    @Test
    public void resumeSoundHelpRestartAndLeave() throws Exception {
        Host.start();
        Host.toMainMenu();
        DartGame game = Host.startLevel(1);
        GameScreen screen = Host.screen;
        Host.tap(380, 225);
        assertEquals(9, screen.getState());
        Host.tap(200, 38);
        assertEquals(3, screen.getState());
        assertEquals(1, game.getState());

        // Hiding the canvas must pause a running level by itself, with no tap.
        screen.hideNotify();
        assertEquals("paused when hidden", 9, screen.getState());
        screen.showNotify();
        Host.tap(300, 111);
        assertFalse(BackgroundMusic.isEnabled());
        Host.tap(300, 111);
        assertTrue(BackgroundMusic.isEnabled());
        Host.tap(100, 184);
        assertEquals(6, screen.getState());
        Host.waitFor("one loop after help", () -> Host.loops() == 1);
        screen.keyPressed(-7);
        assertEquals(9, screen.getState());

        Host.tap(200, 38);
        // One dart thrown away leaves 4, so the count returning to 5 after the confirmed restart
        // proves the level started again.
        Host.throwAway(game);
        assertEquals(4, Host.field(game, "dartsLeft"));
        Host.tap(380, 225);
        Host.tap(100, 111);
        assertEquals(13, screen.getState());
        Host.tap(300, 145);
        assertEquals(9, screen.getState());
        Host.tap(100, 111);
        Host.tap(100, 145);
        assertEquals(3, screen.getState());
        assertEquals(1, game.getState());
        assertEquals("restarted", 5, Host.field(game, "dartsLeft"));

        Host.tap(380, 225);
        Host.tap(300, 184);
        assertEquals(8, screen.getState());
        Host.tap(300, 145);
        assertEquals(9, screen.getState());
        Host.tap(300, 184);
        // Confirming leave ends on the main menu rather than back in play.
        Host.tap(100, 145);
        assertEquals(2, screen.getState());
    }
}
