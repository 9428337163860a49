/*
 * A hazard band read from the map as a surface position and a width. probeOverlap tests the player
 * against the band below the surface. drawOver tiles the surface animation across the width and
 * stacks depth cells under each column down to the bottom of the map.
 */
import java.io.DataInputStream;

/**
 * Map object 36, a pool of water or lava: a band from its surface down to the bottom of the map,
 * drawn over the foreground as a layer (animation 0 the rippling surface, animation 1 the depth).
 * Touching it costs health.
 */
public final class HazardLayer extends Actor {
    public int x, y, width;

    public HazardLayer() {
        super(57, 56);
    }

    public int getFlags() {
        // 0x22 enables probeOverlap and drawOver only.
        return 0x22;
    }

    /**
     * Reads u16 x, u16 y of the surface and u16 width.
     */
    public void load(DataInputStream data) {
        try {
            x = data.readUnsignedShort();
            y = data.readUnsignedShort();
            width = data.readUnsignedShort();
        } catch (Exception e) {
        }
    }

    // The top 4 px of the surface cells are spray and do not hurt.
    public int probeOverlap(int px, int py, int pw, int ph) {
        return PatrolActor.overlap(x, y + 4, width, GameWorld.worldHeight - y, px, py, pw, ph) ? PatrolActor.hurt() : 0;
    }

    public void drawOver() {
        int frame = GameWorld.blinkTimer / 4 % sheet.getSequenceLength(0);
        // Columns advance by w, the width of a surface frame, so a width that is not a multiple of
        // w leaves the last cell overhanging.
        for (int cx = x; cx < x + width; cx += w) {
            PatrolActor.show(sheet, graphics, 0, 0, frame, cx, y);
            for (int cy = y + h; cy < GameWorld.worldHeight; cy += sheet.height(1))
                PatrolActor.show(sheet, graphics, 1, 0, 0, cx, cy);
        }
    }
}
