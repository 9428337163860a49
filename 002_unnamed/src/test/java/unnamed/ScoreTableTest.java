package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 5: the high-score item shows the table; Back returns to the menu.
 */
public class ScoreTableTest extends MenuHarness {

    @Test
    public void showTable() throws Exception {
        startMenu();
        open(3, GameScreen.STATE_SETTINGS_AUDIO);
        assertEquals(5, gs.settings.scores.length);
        assertEquals(250, gs.settings.scores[0]);
        assertEquals(5, gs.settings.scoreNames.length);
        // the table is drawn: name and score text inside the plate
        Thread.sleep(200);
        tap(BACK);
        waitFor("menu", () -> gs.state == GameScreen.STATE_MENU, 2000);
    }
}
