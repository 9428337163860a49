/*
 * Moves to the third menu item and fires it. Sound preference 0 must drop from 100 to 0 while the
 * menu stays, and a newly loaded Settings must read the same 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Fire on the sound item switches it off at once and the choice is stored.
 */
public class SoundEntryTest extends MenuHarness {

    @Test
    public void toggleAndKeep() throws Exception {
        startMenu();
        assertEquals(100, gs.settings.prefs[0]);
        tap(key(Canvas.DOWN));
        tap(key(Canvas.DOWN));
        tap(key(Canvas.FIRE));
        assertEquals(0, gs.settings.prefs[0]);
        assertEquals(GameScreen.STATE_MENU, gs.state);
        Settings again = new Settings();
        again.load();
        assertEquals(0, again.prefs[0]);
    }
}
