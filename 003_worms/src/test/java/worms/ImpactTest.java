/*
 * Drops a type-1 shot beside a building twice: first in normal mode, where the loss drains frame
 * by frame, then after keys 7 and 9, where it is doubled and taken at once with a label effect.
 */
package worms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImpactTest {

    // An impact by a building costs health by distance, double in hard mode; outside play
    // mode 1 the loss drains one point per frame, in play mode 1 it is taken at once and shown.
    @Test
    public void impactCostsHealth() throws Exception {
        Run.start();
        Run.toBattle();
        final Building b = Game.buildings[8];
        final Building c = Game.buildings[7];
        synchronized (Run.game) {
            // Type 1 (strength 18000) at 64 units: (18000 - 4096) >> 10 = 13.
            Game.dropShot(0, 0, 1, b.posX - 64, b.posY, -100, 0, false);
            assertEquals(50, b.health);
            assertEquals(13, b.damage);
        }
        assertTrue(Run.waitFor(new Run.Check() {
            public boolean ok() {
                return b.damage == 0;
            }
        }, 3000));
        // 50 - 13 once the drain has run out.
        assertEquals(37, b.health);
        synchronized (Run.game) {
            Run.key(javax.microedition.lcdui.Canvas.KEY_NUM7);
            Run.key(javax.microedition.lcdui.Canvas.KEY_NUM9);
            // Emptied so the newest effect is the one this impact adds.
            Effects.list.removeAllElements();
            // Again 64 units away, this time past c's right side, so the loss is twice 13.
            Game.dropShot(0, 0, 1, c.posX + c.width + 64, c.posY, -100, 0, false);
            assertEquals(50 - 26, c.health);
            assertEquals(0, c.damage);
            assertEquals(Effect.LABEL, ((Effect) Effects.list.elementAt(Effects.list.size() - 1)).kind);
        }
    }
}
