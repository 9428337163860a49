/*
 * Boots the MIDlet in a headless emulator and hands tests the running Game once it is ready; keys
 * go straight to keyPressed and waitFor polls a condition until a deadline.
 */
package worms;

import static org.junit.Assert.assertTrue;

// Starts the real MIDlet under MicroEmulator without a display and drives its canvas.
final class Run {
    static Game game;

    static void start() throws Exception {
        // With the system class loader the tests read the same static fields, such as
        // Game.buildings, that the running game changes.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--propertiesjad",
            "src/main/resources/worms.jad", "--appclassloader", "system", "worms.WormsMIDlet"});
        assertTrue(waitFor(new Check() {
            public boolean ok() {
                return Game.gameFlow != null && Game.gameFlow.g3d != null && Game.selected != null;
            }
        }, 8000));
        game = Game.gameFlow;
    }

    interface Check {
        boolean ok();
    }

    static boolean waitFor(Check c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Checks every 20 ms, and once more after the deadline so a condition met during the last
        // sleep is still seen.
        while (System.currentTimeMillis() < end) {
            if (c.ok()) {
                return true;
            }
            Thread.sleep(20);
        }
        return c.ok();
    }

    static void key(int code) {
        // Called on the test's own thread, not through the emulator's event queue.
        game.keyPressed(code);
    }

    // Ends the placement of both sides.
    static void toBattle() {
        key(Canvas.KEY_NUM0);
        key(Canvas.KEY_NUM0);
    }

    /**
     * Only supplies the KEY_ constants used by toBattle; it is never shown.
     */
    static final class Canvas extends javax.microedition.lcdui.Canvas {
        protected void paint(javax.microedition.lcdui.Graphics g) {
        }
    }
}
