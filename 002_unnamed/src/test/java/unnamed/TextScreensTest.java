/*
 * Opens rules (item 1) and about (item 4) from the menu, scrolls by holding down and up while
 * polling scrollRow, and returns with Back. Rules needs more lines than visible rows, or scrolling
 * could not show.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Rules and about scroll while down or up is held; Back returns to the menu.
 */
public class TextScreensTest extends MenuHarness {

    @Test
    public void scrollAndBack() throws Exception {
        startMenu();
        open(1, GameScreen.STATE_RULES);
        assertTrue(gs.textLines.length > gs.visibleRows);
        // keyPressed with no keyReleased holds the key, so rows keep scrolling until the release.
        gs.keyPressed(key(Canvas.DOWN));
        waitFor("scrolled", () -> gs.scrollRow >= 2, 2000);
        gs.keyReleased(key(Canvas.DOWN));
        gs.keyPressed(key(Canvas.UP));
        waitFor("back up", () -> gs.scrollRow == 0, 2000);
        gs.keyReleased(key(Canvas.UP));
        tap(BACK);
        waitFor("menu", () -> gs.state == GameScreen.STATE_MENU, 2000);

        open(4, GameScreen.STATE_ABOUT_GAME);
        assertEquals(1, gs.textMode);
        gs.keyPressed(key(Canvas.DOWN));
        waitFor("scrolled", () -> gs.scrollRow >= 1, 2000);
        gs.keyReleased(key(Canvas.DOWN));
        tap(BACK);
        waitFor("menu", () -> gs.state == GameScreen.STATE_MENU, 2000);
    }
}
