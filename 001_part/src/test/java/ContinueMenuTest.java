import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The main menu with a save: Continue is shown and selected first, and the wrap-around passes
 * over it.
 */
public class ContinueMenuTest {
    @Test
    public void continueShownWithASave() throws Exception {
        MenuJobsTest.start();
        // A save written while the sound question waits, as a finished stage writes it.
        GameMain.highScore = 1;
        GameMain.saveParams();
        MenuJobsTest.key(-6);
        MenuJobsTest.key(-6);
        MenuJobsTest.await(() -> GameFlow.fetTimer != null);
        assertEquals(0, GameFlow.ponyStage);
        assertEquals(0, GameFlow.Idx);
        MenuJobsTest.key(-1);
        assertEquals(5, GameFlow.Idx);
        MenuJobsTest.key(-2);
        assertEquals(0, GameFlow.Idx);
    }
}
