/*
 * Checks the pause and quit-prompt keys during play, then a hide that arrives from another thread
 * while a frame is drawing. For the second part gs.graphics is swapped for off-screen graphics.
 * Its first drawImage puts the screen graphics back, runs hideNotify on a new thread and waits for
 * it, then goes on drawing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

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
        // Back pauses again, so the next OK is read in the pause state and opens the quit prompt.
        tap(BACK);
        tap(OK);
        assertEquals(GameScreen.STATE_QUIT_CONFIRM, gs.state);
        tap(OK);
        assertEquals(GameScreen.STATE_GAME, gs.state);
        tap(BACK);
        tap(OK);
        // Back in the quit prompt leaves play for the menu.
        tap(BACK);
        waitFor("menu", () -> gs.state == GameScreen.STATE_MENU, 2000);

        open(0, GameScreen.STATE_LEVEL_SELECT);
        tap(key(Canvas.FIRE));
        closeDialog();
        waitFor("block 10", () -> gs.stageIndex == 10, 3000);
        closeDialog();
        // The next frame draws into this image, and its first drawImage hides the app from
        // another thread; the frames after it draw on the screen again.
        Graphics screen = gs.graphics;
        J2SEMutableImage frameImage = new J2SEMutableImage(240, 320);
        AtomicBoolean midDraw = new AtomicBoolean();
        Graphics2D frameGraphics = (Graphics2D) frameImage.getImage().getGraphics();
        frameGraphics.setClip(0, 0, 240, 320);
        gs.graphics = new J2SEDisplayGraphics(frameGraphics, frameImage) {
            public void drawImage(Image img, int x, int y, int anchor) {
                // compareAndSet lets only the first drawImage start the hide, and it signals the
                // test that a frame is drawing.
                if (midDraw.compareAndSet(false, true)) {
                    // The screen graphics are restored first, so the following frames draw on the
                    // screen and not into the image.
                    gs.graphics = screen;
                    Thread hide = new Thread(gs::hideNotify);
                    hide.start();
                    try {
                        // The join, with a 2 s limit, holds the drawing thread inside this frame
                        // until hideNotify has run.
                        hide.join(2000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                super.drawImage(img, x, y, anchor);
            }
        };
        waitFor("a frame to draw", midDraw::get, 2000);
        waitFor("menu", () -> gs.state == GameScreen.STATE_MENU, 2000);
        // A frame count that keeps rising shows that the loop survived the hide.
        long frame = gs.frameCount;
        waitFor("next frame", () -> gs.frameCount > frame, 2000);
    }
}
