/*
 * Takes a real game to battle, stages a killing blast on side 0's keep while holding the game's
 * lock, then polls with timeouts for the collapse, the removal and the change of turn.
 */
package worms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DestructionTest {

    // A blast takes the last health of side 0's keep: it collapses after its timer, sinks
    // and is gone; the counters change, side 1 gets the keep's points, and once the shot and the
    // collapse are over the turn passes.
    @Test
    public void keepCollapsesAndTurnPasses() throws Exception {
        Run.start();
        Run.toBattle();
        final Building keep = Game.buildings[0];
        synchronized (Run.game) {
            // FIRE (-5) first sets a shot going, so the turn can pass only once the shot and the
            // collapse are both over.
            Run.key(-5);
            keep.health = 3;
            // Play mode 1 takes damage at once, so the keep is destroyed inside this block.
            Game.playMode = 1;
            Game.blast(0, keep.posX + 10, keep.posY + 10);
            assertTrue(keep.destroyed);
            assertEquals(20, keep.collapseTimer);
            assertEquals(0, Game.counters[3]);
            assertEquals(100, Game.counters[59]);
            assertEquals(null, Terrain.platformOf(1));
        }
        // Taken before the wait so the sinking shows as a lower height.
        final int height = keep.height;
        assertTrue(Run.waitFor(new Run.Check() {
            public boolean ok() {
                return keep.collapseTimer == 0 && keep.height < height;
            }
        }, 3000));
        assertTrue(Run.waitFor(new Run.Check() {
            public boolean ok() {
                return !keep.active;
            }
        }, 8000));
        assertTrue(Run.waitFor(new Run.Check() {
            public boolean ok() {
                return Game.side == 1;
            }
        }, 5000));
        assertFalse(Game.fired);
    }
}
