/*
 * Times the start: the splash (state 0) lasts at least 2.9 s, then the logo (1) shows, and a tap
 * skips it to the main menu (2) within 200 ms. On the main menu, music has started and six options
 * are built.
 */
package unnamed;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void splashThenLogoThenMainMenuWithMusic() throws Exception {
        long start = System.currentTimeMillis();
        Host.start();
        assertEquals(0, Host.screen.getState());
        Host.waitFor("the logo", () -> Host.screen.getState() == 1);
        assertTrue(System.currentTimeMillis() - start >= 2900);
        long tapped = System.currentTimeMillis();
        Host.tap(200, 120);
        Host.waitFor("the main menu", () -> Host.screen.getState() == 2);
        assertTrue("a tap skips the logo", System.currentTimeMillis() - tapped < 200);
        Host.waitFor("the music", () -> BackgroundMusic.getPlayer(BackgroundMusic.getInstance()) != null);
        // A SilentPlayer stays STARTED only when its loop count is -1, so with that player this
        // also shows the music loops forever.
        assertEquals(Player.STARTED, BackgroundMusic.getPlayer(BackgroundMusic.getInstance()).getState());
        assertEquals(6, ((String[]) Host.field(Host.screen, "mainMenuOptions")).length);
    }
}
