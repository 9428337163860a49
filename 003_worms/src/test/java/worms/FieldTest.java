/*
 * Starts the game and checks the loaded level: both sides' buildings with their health, labels and
 * footing, two terrain values, and that the drawn frame buffer shows side 0's keep outline.
 */
package worms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldTest {

    // The level's terrain and both sides' buildings stand on the ground with their health
    // labels, and the first frame shows side 0's selected building.
    @Test
    public void fieldWithBothSidesAndLabels() throws Exception {
        Run.start();
        assertEquals(11, Game.buildings.length);
        int[] sides = new int[2];
        for (int i = 0; i < Game.buildings.length; i++) {
            Building b = Game.buildings[i];
            assertTrue(b.active);
            sides[b.player]++;
            // Stat 6 of a building type is the health it starts with.
            assertEquals(Building.getStat(b.type, 6), b.health);
            assertEquals(3, b.healthLabel.length);
            // Each building's posY is the height of the edge at its column.
            assertEquals(Terrain.heightAt(b.column), b.posY);
        }
        assertEquals(5, sides[0]);
        assertEquals(6, sides[1]);
        assertEquals(600, Terrain.heightAt(16));
        assertEquals(2, Terrain.surfaceType(22));
        // The frame holds the blue outline of side 0's keep.
        final int[] px = new int[1];
        assertTrue(Run.waitFor(new Run.Check() {
            public boolean ok() {
                javax.microedition.lcdui.Image img = Run.game.buffer;
                int[] rgb = new int[img.getWidth() * img.getHeight()];
                img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
                for (int i = 0; i < rgb.length; i++) {
                    // The alpha byte is masked off before comparing the colour.
                    if ((rgb[i] & 0xFFFFFF) == 0x2040FF) {
                        px[0]++;
                    }
                }
                return px[0] > 50;
            }
        }, 3000));
    }
}
