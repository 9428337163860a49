package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Back pauses and resumes; OK asks to quit, where OK resumes and Back goes to the menu.
 * Hidden by another thread while a frame draws, play goes to the menu and the game runs on.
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
        assertEquals(GameScreen.STATE_QUIT_CONFIRM, gs.state);
        tap(OK);
        assertEquals(GameScreen.STATE_GAME, gs.state);
        tap(BACK);
        tap(OK);
        tap(BACK);
        waitFor("menu", () -> gs.state == GameScreen.STATE_MENU, 2000);

        open(0, GameScreen.STATE_LEVEL_SELECT);
        tap(key(Canvas.FIRE));
        closeDialog();
        waitFor("block 10", () -> gs.stageIndex == 10, 3000);
        closeDialog();
        Thread game = gs.thread;
        boolean midDraw = false;
        long end = System.currentTimeMillis() + 3000;
        while (!midDraw && System.currentTimeMillis() < end) {
            if (game.getState() == Thread.State.RUNNABLE) {
                game.suspend();
                midDraw = Arrays.toString(game.getStackTrace()).contains("drawScreen");
                if (!midDraw) {
                    game.resume();
                }
            }
        }
        assertTrue(midDraw);
        Thread hide = new Thread(gs::hideNotify);
        hide.start();
        hide.join(2000);
        game.resume();
        waitFor("menu", () -> gs.state == GameScreen.STATE_MENU, 2000);
        long frame = gs.frameCount;
        waitFor("next frame", () -> gs.frameCount > frame, 2000);
    }
}
