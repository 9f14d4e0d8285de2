/*
 * Opens the level grid from the main menu and checks, by pixel colour, which cells are drawn open
 * or locked. It also checks that tapping a locked cell shows a message that later clears and that
 * dragging scrolls by the drag length. Finally it checks that the back key returns to the menu
 * with the music playing.
 */
package unnamed;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LevelSelectTest {
    @Test
    public void gridMarksLockedLevelsScrollsAndGoesBackToTheMenu() throws Exception {
        Host.start();
        Host.toMainMenu();
        Thread.sleep(3000);
        Host.tap(200, 38);
        DartGame game = Host.game();
        assertEquals(0, game.getState());
        assertEquals("level 1 open", 0xffd25a, Host.pixel(80, 80));
        assertEquals("level 2 locked", 0x5a5a5a, Host.pixel(144, 80));

        Host.tap(164, 60);
        assertEquals(0, game.getState());
        assertEquals("the level-locked message", 0x787878, Host.pixel(200, 120));
        Host.waitFor("the message to go as the screen runs on", () -> Host.pixel(200, 120) != 0x787878);

        // Ten drag steps of 10 pixels upward scroll the grid by 100.
        Host.drag(300, 180, 300, 80);
        assertEquals(100, game.scrollPosition);
        assertEquals(0, game.getState());

        Host.screen.keyPressed(-7);
        assertEquals(2, Host.screen.getState());
        assertEquals("the music starts again", Player.STARTED, BackgroundMusic.getPlayer(BackgroundMusic.getInstance()).getState());

        Host.tap(200, 38);
        Host.tap(100, 60);
        assertEquals("Level : 1 / Tap to play!", 13, game.getState());
    }
}
