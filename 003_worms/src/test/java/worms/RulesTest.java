/*
 * Unit checks on a world rebuilt by Game.load before every test; the emulator starts only once and
 * its loop is stopped, so values change only when a test steps them.
 */
package worms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The rules the jobs rest on, on a fresh world from Game.load with the game loop stopped.
public class RulesTest {

    @Before
    public void world() throws Exception {
        if (Run.game == null) {
            // The canvas needs the emulator; its loop is stopped so that only the test moves.
            Run.start();
            Run.game.stop();
            Thread.sleep(200);
        }
        // Rebuilt for every test so changes from earlier tests do not carry over.
        Game.load(240, 320);
        // Other tests switch these modes, so they are reset before each rule is checked.
        Game.playMode = 0;
        Game.hardMode = false;
    }

    // A ballistic shot with wind ends on exactly the predicted step, still above the ground,
    // and drops at the predicted point on the surface.
    @Test
    public void landingPrediction() {
        WormShot s = Game.shot;
        Game.wind = 2;
        s.setType(1, 0);
        s.setPosition(-960, 680, -100);
        s.launch(495, 25);
        s.visible = false;
        int steps = 0;
        // The 500-step cap keeps a shot that never lands from hanging the test.
        while (s.active && steps < 500) {
            s.draw(null);
            steps++;
        }
        assertEquals(s.stepsToLanding, steps);
        assertTrue(s.posY >= Terrain.surfaceY(s.posX));
        assertEquals(Terrain.surfaceY(s.landX), s.landY);
        // One step's dx plus twice the per-step wind drift plus one; with wind 2 the drift 2 << 3
        // >> 6 is 0, so the bound is |dx| + 1.
        assertTrue(Math.abs(s.landX - s.posX) <= Math.abs(s.dx) + 2 * Math.abs(Game.wind << 3 >> 6) + 1);
    }

    // Segments cross at one point; parallel and zero-length ones never. The velocity is
    // reflected off flat ground, halved when damped, and turned sideways by a 45-degree slope.
    @Test
    public void bounceOffSegment() {
        Rect ground = new Rect(0, 0, 128, 0);
        // 128 * 128, from the flat segment's normal (0, 128).
        assertEquals(16384, ground.norm);
        assertArrayEquals(new int[] {64, 0}, new Rect(64, 10, 0, -20).intersect(ground));
        // Parallel, so den is 0.
        assertNull(new Rect(0, 10, 128, 0).intersect(ground));
        assertNull(new Rect(64, 10, 0, -20).intersect(new Rect(10, 0, 0, 0)));
        WormShot s = Game.shot;
        s.setType(11, 0);
        s.sweepBox.set(0, 0, 128, 0);
        s.dx = 10;
        s.dy = -20;
        s.velX = 640;
        s.velY = -1280;
        // Off flat ground only the vertical part flips: (640, -1280) gives (640, 1280); damped,
        // both parts are also halved.
        s.bounceOff(false);
        assertEquals(640, s.velX);
        assertEquals(1280, s.velY);
        s.velX = 640;
        s.velY = -1280;
        s.bounceOff(true);
        assertEquals(320, s.velX);
        assertEquals(640, s.velY);
        s.sweepBox.set(0, 0, 128, 128);
        s.dx = 0;
        s.velX = 0;
        s.velY = -1280;
        // The 45-degree segment has normal (-128, 128) and norm 32768; for v = (0, -1280), v·n =
        // -163840, twice that over the norm is -10, and v + 10n = (-1280, 0).
        s.bounceOff(false);
        assertEquals(-1280, s.velX);
        assertEquals(0, s.velY);
    }

    // A site with a building on it does not stand, however flat and firm its ground.
    @Test
    public void occupiedSiteDoesNotStand() {
        assertEquals(0, Building.updateSupport(1, 2, null));
    }

    // Nothing beyond a blast's reach; destroyed buildings are skipped by blasts.
    @Test
    public void noDamageBeyondReachNorToTheDestroyed() {
        Building b = Game.buildings[8];
        b.applyDamage(0, false, 0, 0, 60000);
        assertEquals(0, b.damage);
        assertEquals(50, b.health);
        b.destroy();
        // A value the blast would change if it touched the building.
        b.collapseTimer = 5;
        Game.blast(0, b.posX, b.posY);
        assertEquals(5, b.collapseTimer);
        assertEquals(0, b.health);
    }
}
