/*
 * Launches the app and follows the start sequence. Once the logo's fade passes tick 300, Back
 * jumps to the second intro state and another Back reaches the menu. The menu must have its
 * background and first sound player, and must still stand 500 ms later with the thread running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Logo, title, loading, then the menu with its music; skipping both intro stages with
 * Back leaves the menu standing.
 */
public class StartTest extends MenuHarness {

    @Test
    public void introThenMenu() throws Exception {
        launch();
        waitFor("logo", () -> gs.state == GameScreen.STATE_LOAD_IMAGES_INTRO, 5000);
        waitFor("logo shown", () -> gs.fadeTick > 300, 5000);
        tap(BACK);
        assertEquals(GameScreen.STATE_LOAD_IMAGES_INTRO2, gs.state);
        tap(BACK);
        waitFor("menu", () -> gs.state == GameScreen.STATE_MENU, 5000);
        assertNotNull(gs.background);
        assertNotNull(gs.sound.players[0]);
        Thread.sleep(500);
        assertEquals(GameScreen.STATE_MENU, gs.state);
        assertNotNull(gs.thread);
    }
}
