/*
 * Toggles sound from the main menu at (100, 96), checking the flag, the first record of
 * "Bloons_Settings5", and that the music player appears and goes away. It then builds new
 * GameScreens to show the saved value is read whenever one is created.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SoundTest {
    private static boolean playing() {
        return BackgroundMusic.getPlayer(BackgroundMusic.getInstance()) != null;
    }

    @Test
    public void soundFlipsIsSavedAndReadAtTheNextStart() throws Exception {
        Host.start();
        Host.toMainMenu();
        Host.waitFor("the music", SoundTest::playing);
        Host.tap(100, 96);
        assertFalse(BackgroundMusic.isEnabled());
        assertEquals("false", Host.records("Bloons_Settings5")[0]);
        Host.waitFor("the music to stop", () -> !playing());
        Host.tap(100, 96);
        assertEquals("true", Host.records("Bloons_Settings5")[0]);
        Host.waitFor("the music again", SoundTest::playing);
        Host.tap(100, 96);
        Host.waitFor("the music to stop", () -> !playing());

        // Setting the flag to true first means the false seen next can only come from the "false"
        // the last tap saved.
        BackgroundMusic.setEnabled(true);
        new GameScreen(Host.midlet);
        assertFalse("read at the start", BackgroundMusic.isEnabled());
        Host.setRecords("Bloons_Settings5", "true");
        new GameScreen(Host.midlet);
        assertTrue(BackgroundMusic.isEnabled());
    }
}
