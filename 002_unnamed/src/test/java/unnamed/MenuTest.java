/*
 * Takes the main menu through one round. Up from item 0 wraps to item 4 and down comes back. Fire
 * starts the bar roll and lands on level select. One Back returns to the menu and a second ends
 * the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Up and down wrap round the five items, fire rolls the bars into the chosen screen,
 * Back on the menu ends the MIDlet.
 */
public class MenuTest extends MenuHarness {

    @Test
    public void wrapRollAndQuit() throws Exception {
        startMenu();
        assertEquals(0, gs.selected);
        tap(key(Canvas.UP));
        assertEquals(4, gs.selected);
        tap(key(Canvas.DOWN));
        assertEquals(0, gs.selected);
        tap(key(Canvas.FIRE));
        waitFor("roll", () -> gs.menuY[0] > 0, 2000);
        waitFor("level select", () -> gs.state == GameScreen.STATE_LEVEL_SELECT, 5000);
        tap(BACK);
        waitFor("menu", () -> gs.state == GameScreen.STATE_MENU, 2000);
        tap(BACK);
        waitFor("quit", () -> gs.state == GameScreen.STATE_EXIT_PROGRAM, 2000);
        // Quitting also clears the game's thread reference.
        assertNull(gs.thread);
    }
}
