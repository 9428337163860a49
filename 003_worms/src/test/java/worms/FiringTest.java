/*
 * Plays one full cluster turn through key presses and the running game loop, then, under the
 * game's lock, drops a cluster shot by hand on type-2 ground and checks that it only explodes.
 */
package worms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FiringTest {

    // Side 0 picks the cluster shot (type 3) with more power and fires; the camera
    // follows it, it bounces until its countdown ends, splits into five bomblets, and when all
    // have landed the turn passes to side 1. Dropped on ground of surface type 2, the cluster
    // shot explodes and does not split.
    @Test
    public void clusterShotSplitsAndTurnPasses() throws Exception {
        Run.start();
        Run.toBattle();
        assertEquals(1, Game.gameState);
        assertEquals(0, Game.side);
        Run.key(javax.microedition.lcdui.Canvas.KEY_NUM3);
        Run.key(javax.microedition.lcdui.Canvas.KEY_NUM3);
        for (int i = 0; i < 25; i++) {
            Run.key(-1);
        }
        assertEquals(3, Game.shotType);
        assertEquals(50, Game.power);
        // Kept to tell that the camera moved on with the shot.
        final int startX = Game.shot.posX;
        Run.key(-5);
        assertTrue(Game.shot.active);
        assertTrue(Run.waitFor(new Run.Check() {
            public boolean ok() {
                return mascot.Scene.cameraX > startX + 500;
            }
        }, 3000));
        // Up to 10 s, since the shot bounces until its countdown ends before it splits.
        assertTrue(Run.waitFor(new Run.Check() {
            public boolean ok() {
                return Game.bomblets[0].active;
            }
        }, 10000));
        for (int i = 0; i < 5; i++) {
            assertEquals(4, Game.bomblets[i].type);
        }
        assertTrue(Run.waitFor(new Run.Check() {
            public boolean ok() {
                return Game.side == 1 && !Game.fired;
            }
        }, 10000));
        synchronized (Run.game) {
            // No wind, so the dropped shot falls straight down.
            Game.wind = 0;
            Game.shot.setType(3, 1);
            // x = -192 lies in cell (-192 + 3072) >> 7 = 22, which the level gives surface type 2;
            // the shot starts 100 units above the ground there.
            Game.shot.setPosition(-192, Terrain.surfaceY(-192) + 100, -100);
            Game.shot.launch(0, 0);
        }
        assertTrue(Run.waitFor(new Run.Check() {
            public boolean ok() {
                return !Game.shot.active;
            }
        }, 3000));
        // Exploding on that ground launched no bomblets.
        for (int i = 0; i < 5; i++) {
            assertFalse(Game.bomblets[i].active);
        }
    }
}
