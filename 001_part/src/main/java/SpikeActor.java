/*
 * Spikes: count copies of the frame laid side by side from x, y. drawBack draws the row, and
 * probeOverlap hurts on contact with any part of it.
 */
import java.io.DataInputStream;

/**
 * Map object 25, a row of spikes on the ground. Touching it costs health, as any hurt does.
 */
public final class SpikeActor extends Actor {
    public int x, y, count;

    public SpikeActor() {
        super(55, 54);
    }

    public int getFlags() {
        return 0x82;
    }

    /**
     * Reads u16 x, u16 y and u8 count of spikes side by side.
     */
    public void load(DataInputStream data) {
        try {
            x = data.readUnsignedShort();
            y = data.readUnsignedShort();
            count = data.readUnsignedByte();
        } catch (Exception e) {
        }
    }

    public int probeOverlap(int px, int py, int pw, int ph) {
        // The row's box is count frames wide, e.g. 5 spikes 16 px wide give 80 px. Spikes never
        // wear out.
        return PatrolActor.overlap(x, y, w * count, h, px, py, pw, ph) ? PatrolActor.hurt() : 0;
    }

    public void drawBack() {
        for (int i = 0; i < count; i++)
            PatrolActor.show(sheet, graphics, 0, 0, 0, x + i * w, y);
    }
}
