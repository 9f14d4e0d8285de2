package unnamed;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest {
    @Test
    public void splashThenLogoThenMainMenuWithMusic() throws Exception {
        Host.start();
        assertEquals(0, Host.screen.getState());
        Host.waitFor("the logo", () -> Host.screen.getState() == 1);
        Host.waitFor("the main menu", () -> Host.screen.getState() == 2);
        Host.waitFor("the music", () -> BackgroundMusic.getPlayer(BackgroundMusic.getInstance()) != null);
        Player music = BackgroundMusic.getPlayer(BackgroundMusic.getInstance());
        assertEquals(Player.STARTED, music.getState());
        System.out.println(Host.records("Bloons_Settings5")[0] + " " + GameConfig.keyPrefix);
    }
}
