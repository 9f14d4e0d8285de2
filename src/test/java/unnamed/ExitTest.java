/*
 * Checks the exit question opened from the main menu: no returns to the menu without asking the
 * host anything, and yes asks the host to destroy the MIDlet.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExitTest {
    @Test
    public void noGoesBackYesEndsTheMidlet() throws Exception {
        Host.start();
        Host.toMainMenu();
        Host.tap(200, 212);
        assertEquals(8, Host.screen.getState());
        Host.tap(300, 145);
        assertEquals(2, Host.screen.getState());
        assertTrue(Host.asked.isEmpty());
        Host.tap(200, 212);
        Host.tap(100, 145);
        assertEquals("[notifyDestroyed]", Host.asked.toString());
    }
}
