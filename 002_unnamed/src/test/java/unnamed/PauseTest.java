package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 8: Back pauses and resumes; OK asks to quit, where OK resumes and Back goes to the menu.
 */
public class PauseTest extends MenuHarness {

    @Test
    public void pauseAndQuitAsk() throws Exception {
        playLevel0();
        tap(BACK);
        assertEquals(GameScreen.STATE_PAUSE, gs.state);
        tap(BACK);
        assertEquals(GameScreen.STATE_GAME, gs.state);
        tap(BACK);
        tap(OK);
        assertEquals(GameScreen.STATE_FADE, gs.state);
        tap(OK);
        assertEquals(GameScreen.STATE_GAME, gs.state);
        tap(BACK);
        tap(OK);
        tap(BACK);
        waitFor("menu", () -> gs.state == GameScreen.STATE_MENU, 2000);
    }
}
