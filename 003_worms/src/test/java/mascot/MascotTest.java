/*
 * Checks the Sprite's texture coordinates and vertices for one mirrored, rotated frame, and the
 * Scene camera's pan and dirty-rectangle arithmetic.
 */
package mascot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MascotTest {

    // A 64x64 sprite pivoted at its bottom centre shows cell 34 of a 32-px grid mirrored and
    // turned a quarter turn counter-clockwise, the angle given unwrapped as WormShot may.
    @Test
    public void spriteFrameMirrorAndRotation() {
        Sprite s = new Sprite(null, null, 64, 64, 0, 0, 0, 0, 0, 32, 32, false, 32, 64, false);
        s.setTexture(null, 32, 32, 256);
        s.setFrame(34, true);
        s.setRotation(990 + 3960);
        s.build();
        // With eight 32-px cells per 256-px row, cell 34 is row 4, column 2, so u spans 64..95 and
        // v 128..159; mirroring lists u from 95 down to 64.
        assertArrayEquals(new int[] {95, 159, 95, 128, 64, 128, 64, 159}, s.textureCoords);
        assertArrayEquals(new int[] {0, -32, 0, -64, -32, 0, -64, 32, 0, 0, 32, 0}, s.vertices);
    }

    // focusOn with mode 2 reaches the point in half the steps and keeps the visible range in
    // step; markRegion gives the screen rectangle of a world rectangle (y up).
    @Test
    public void cameraPanAndMarkedRegion() {
        new Scene(240, 320);
        Scene.cameraX = 0;
        Scene.cameraY = 0;
        Scene.focusOn(1000, 200, 20, 2, true);
        for (int i = 0; i < 9; i++) {
            Scene.update();
        }
        assertTrue(Scene.cameraX < 1000);
        Scene.update();
        assertEquals(1000, Scene.cameraX);
        // The visible range is cameraX ± 240, here 760 to 1240.
        assertEquals(760, Scene.viewLeft);
        assertEquals(1240, Scene.viewRight);
        // Cleared first so the dirty rectangle comes from this one markRegion call alone.
        Scene.clearDirty();
        Scene.markRegion(1000, 300, 1100, 200);
        assertArrayEquals(new int[] {120, 110, 171, 161},
            new int[] {Scene.dirtyLeft, Scene.dirtyTop, Scene.dirtyRight, Scene.dirtyBottom});
    }
}
