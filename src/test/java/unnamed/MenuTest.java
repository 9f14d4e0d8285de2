/*
 * Checks that a press and release must land on the same button, that help scrolling stops at both
 * ends and is reset to -1 when help reopens, and that keypad moves reach About and More games;
 * each step is judged by GameScreen.getState, where 2 is the main menu.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** the main menu by taps and keys, help (scrolled by dragging) and about, each left with the right soft key */
public class MenuTest {
    @Test
    public void buttonsByTapAndKeysOpenHelpAndAbout() throws Exception {
        Host.start();
        Host.toMainMenu();
        GameScreen screen = Host.screen;
        // (300, 96) opens help and (300, 154) is the More games button, so a press on one and a
        // release on the other must open neither.
        screen.pointerPressed(300, 96);
        screen.pointerReleased(300, 154);
        assertEquals("released off the button", 2, screen.getState());

        Host.tap(300, 96);
        assertEquals(6, screen.getState());
        Host.waitFor("one loop after help", () -> Host.loops() == 1);
        // Each drag moves 170 pixels up, so five give 850, which is more than the 710 expected;
        // scrollY must therefore be clamped there. Five drags down must likewise stop at 0.
        Host.drag(200, 200, 200, 30);
        Host.drag(200, 200, 200, 30);
        Host.drag(200, 200, 200, 30);
        Host.drag(200, 200, 200, 30);
        Host.drag(200, 200, 200, 30);
        assertEquals(950 - 240, Host.field(screen, "scrollY"));
        Host.drag(200, 30, 200, 200);
        Host.drag(200, 30, 200, 200);
        Host.drag(200, 30, 200, 200);
        Host.drag(200, 30, 200, 200);
        Host.drag(200, 30, 200, 200);
        assertEquals(0, Host.field(screen, "scrollY"));
        Host.drag(200, 200, 200, 30);
        screen.keyPressed(-7);
        assertEquals(2, screen.getState());
        Host.tap(300, 96);
        assertEquals("help opens at the top again", -1, Host.field(screen, "scrollY"));
        screen.keyPressed(-7);

        for (int i = 0; i < 4; i++)
            screen.keyPressed(-2);
        // Key code 53 is the 5 key, which opens the selected item here as fire does.
        screen.keyPressed(53);
        assertEquals("down four times: About", 7, screen.getState());
        screen.keyPressed(-7);
        assertEquals(2, screen.getState());
        screen.keyPressed(-1);
        screen.keyPressed(-1);
        screen.keyPressed(-5);
        assertEquals("up twice and fire: More games", 12, screen.getState());
    }
}
