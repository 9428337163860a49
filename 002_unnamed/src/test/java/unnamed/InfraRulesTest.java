/*
 * Checks Settings.insertScore against the default table: where a tie goes, a new top score, and a
 * score too low to enter.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the jobs rest on: score table order.
 */
public class InfraRulesTest extends MenuHarness {

    @BeforeClass
    public static void start() {
        // insertScore saves to the record store, which needs the emulated MIDlet environment to be
        // running.
        launch();
    }

    @Test
    public void insertScoreKeepsOrder() {
        Settings s = new Settings();
        s.insertScore(150, new byte[]{7});
        assertArrayEquals(new int[]{250, 200, 150, 150, 100}, s.scores);
        // a tie goes below the older entry
        assertArrayEquals(new byte[]{7}, s.scoreNames[3]);
        s.insertScore(900, new byte[]{8});
        assertArrayEquals(new int[]{900, 250, 200, 150, 150}, s.scores);
        // 10 is below the last entry, 150, so nothing changes.
        s.insertScore(10, new byte[]{9});
        assertEquals(150, s.scores[4]);
    }
}
