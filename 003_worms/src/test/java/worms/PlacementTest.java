/*
 * Walks side 0's placement with LEFT, RIGHT and FIRE: each FIRE fixes the selected building if its
 * site is accepted and moves the selection on, while a refused site keeps it selected.
 */
package worms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlacementTest {
    /**
     * Key codes passed to the game's keyPressed.
     */
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    // Shift the selected building, see whether it stands, level uneven ground, and have a
    // site that would leave too steep a slope refused.
    @Test
    public void shiftLevelAndRefuse() throws Exception {
        Run.start();
        Building keep = Game.selected;
        Run.key(LEFT);
        assertEquals(0, keep.column);
        // Cell 0 is sliding ground: the icon shows frame 59.
        assertFalse(keep.stable);
        // Frame 59 in a grid of eight 32-px cells per row is row 7, column 3: u 96, v 224.
        assertEquals(96, Game.statusIcon.frameU);
        assertEquals(224, Game.statusIcon.frameV);
        Run.key(LEFT);
        assertEquals(0, keep.column);
        Run.key(RIGHT);
        Run.key(FIRE);
        assertSame(keep, Terrain.platformOf(1));
        // The next building moves onto the bump at edge 4, which is levelled when it is fixed.
        Building small = Game.selected;
        Run.key(LEFT);
        assertEquals(4, small.column);
        assertTrue(small.stable && small.needsLevelling);
        Run.key(FIRE);
        // Fixing the building lowered edge 4 to 300 and set the building on the levelled ground.
        assertEquals(300, Terrain.heightAt(4));
        assertEquals(300, small.posY);
        Run.key(FIRE);
        Run.key(FIRE);
        // Next to the cliff: levelling edge 15 down would leave a slope steeper than 65 degrees.
        Building last = Game.selected;
        assertEquals(13, last.column);
        Run.key(RIGHT);
        Run.key(FIRE);
        // Refused: the same building is still selected and edge 15 is unchanged.
        assertSame(last, Game.selected);
        assertEquals(600, Terrain.heightAt(15));
        Run.key(LEFT);
        Run.key(FIRE);
        assertSame(keep, Game.selected);
    }
}
