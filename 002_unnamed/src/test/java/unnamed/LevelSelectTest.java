/*
 * Drives level select from the menu with only level 0 unlocked. Up wraps the cursor from 0 to 7,
 * where OK changes nothing; back down on level 0, OK starts it with its dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A locked level does not start, an open one does (the level reached is kept: PlayTest).
 */
public class LevelSelectTest extends MenuHarness {

    @Test
    public void lockedStaysOpenStarts() throws Exception {
        startMenu();
        open(0, GameScreen.STATE_LEVEL_SELECT);
        assertEquals(0, gs.unlockedLevel);
        tap(key(Canvas.UP));
        assertEquals(7, gs.levelCursor);
        tap(OK);
        // The pause lets the game thread react, so a state that is still level select shows that
        // OK was refused.
        Thread.sleep(200);
        assertEquals(GameScreen.STATE_LEVEL_SELECT, gs.state);
        tap(key(Canvas.DOWN));
        tap(OK);
        waitFor("level 0", () -> gs.state == GameScreen.STATE_DIALOG, 5000);
    }
}
