/*
 * Drives the real game from tests. launch starts the MIDlet in a headless emulator and fetches its
 * GameScreen, and the start helpers walk from the intro to the menu, the level select and level 0
 * by feeding in key presses. Every step waits by polling the game state through waitFor, which
 * fails the test after a time limit.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import Container.GameMIDlet;

/**
 * Starts the MIDlet headless and plays into level 0 with the keys a user presses.
 */
abstract class LevelHarness {

    /**
     * The running screen, shared by all the steps, whose state is read directly.
     */
    static GameScreen gs;

    static void launch() {
        // Starts a 240 by 320 device with the record store in memory; the system class loader
        // makes the MIDlet's classes the same as the test's own, which the GameScreen cast below
        // relies on.
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", "src/main/resources/unnamed.jad", "--appclassloader", "system",
                "Container.GameMIDlet"});
        waitFor("screen", () -> GameMIDlet.getInstance() != null
                && Display.getDisplay(GameMIDlet.getInstance()).getCurrent() instanceof GameScreen, 5000);
        gs = (GameScreen) Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
    }

    static void startMenu() {
        launch();
        // the '0' key skips the intro stages and sets no flag
        waitFor("menu", () -> {
            // Tapped on every poll, since the intro may not be listening for keys yet.
            tap('0');
            return gs.state == GameScreen.STATE_MENU;
        }, 10000);
    }

    static void startLevel0() throws Exception {
        startMenu();
        // The key code comes from the screen, which maps game actions such as FIRE to keys.
        tap(gs.getKeyCode(Canvas.FIRE));
        waitFor("level select", () -> gs.state == GameScreen.STATE_LEVEL_SELECT, 5000);
        tap(gs.getKeyCode(Canvas.FIRE));
        waitFor("intro dialog", () -> gs.state == GameScreen.STATE_DIALOG, 5000);
    }

    /** Level 0 running, past its intro dialog and block 10, which follows the first game frame. */
    static void playLevel0() throws Exception {
        startLevel0();
        closeDialog();
        waitFor("block 10", () -> gs.stageIndex == 10, 3000);
        closeDialog();
    }

    /** Held for about two frames, so the game loop sees the key. */
    static void tap(int key) {
        gs.keyPressed(key);
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Only the press and the release reach the game; between them the key counts as held.
        gs.keyReleased(key);
    }

    /** OK on the dialog until the game runs again. */
    static void closeDialog() {
        waitFor("game", () -> {
            // Taps only while a dialog shows, so the tapping stops once the game is back.
            if (gs.state == GameScreen.STATE_DIALOG) {
                tap(-6);
            }
            return gs.state == GameScreen.STATE_GAME;
        }, 5000);
    }

    static void waitFor(String what, BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition runs before the deadline check, so it may act, as the taps above do, and a
        // condition already true returns at once; otherwise waitFor polls every 70 ms.
        while (!c.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(70);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
