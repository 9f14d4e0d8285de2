/*
 * Opens More games from the main menu and checks that (300, 145) returns to it. It then checks
 * that (100, 145) asks the platform for the store and then ends the MIDlet, in that order in
 * Host.asked.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MoreGamesTest {
    @Test
    public void noGoesBackYesOpensTheStoreAndExits() throws Exception {
        Host.start();
        Host.toMainMenu();
        Host.tap(300, 154);
        assertEquals(12, Host.screen.getState());
        Host.tap(300, 145);
        assertEquals(2, Host.screen.getState());
        Host.tap(300, 154);
        Host.tap(100, 145);
        assertEquals("[platformRequest http://store.ovi.mobi, notifyDestroyed]", Host.asked.toString());
    }
}
