/*
 * Swinging platform. tick moves t through a 90 tick cycle, place turns t into an angle and a
 * platform position, and a player riding before the step is moved by the platform's change.
 * clipMove makes it solid through PatrolActor.block, and drawBack draws the chain, then the
 * platform.
 */
import java.io.DataInputStream;

/**
 * Map object 29, a platform hung on a chain from a pivot, swinging to and fro through about 90
 * degrees every 90 ticks. It is solid and carries the player standing on it. Animation 0 is the
 * platform, animation 1 a chain link.
 */
public final class SwingActor extends Actor {
    public int pivotX, pivotY, length, x, y, t;

    public SwingActor() {
        super(37, 36);
    }

    public int getFlags() {
        return 0x284;
    }

    /**
     * Reads u16 pivot x, u16 pivot y and u16 chain length.
     */
    public void load(DataInputStream data) {
        try {
            pivotX = data.readUnsignedShort();
            pivotY = data.readUnsignedShort();
            length = data.readUnsignedShort();
        } catch (Exception e) {
        }
        // place runs even after a short record, so the platform always starts at its t = 0 spot.
        place();
    }

    // Puts the platform's top centre at the chain's end for the angle of tick t.
    private void place() {
        // At t 0 and 45 it hangs straight down; near t 22 and 67 the angle reaches about +0.8 and
        // -0.8 rad.
        double a = 0.8 * Math.sin(t * Math.PI / 45);
        // x is the left edge, with the chain's end at the middle of the platform; y is its top.
        x = pivotX + (int) (length * Math.sin(a)) - w / 2;
        y = pivotY + (int) (length * Math.cos(a));
    }

    public int clipMove(int px, int py, int pw, int ph, int d, int move) {
        return PatrolActor.block(x, y, w, h, px, py, pw, ph, d, move);
    }

    public void tick() {
        int ox = x, oy = y;
        // Riding is tested before the move, so the rider follows the full step.
        boolean ride = PatrolActor.carries(x, y, w);
        t = (t + 1) % 90;
        place();
        if (ride)
            PatrolActor.carry(x - ox, y - oy);
    }

    public void drawBack() {
        int lw = sheet.width(1), lh = sheet.height(1);
        for (int i = 1; i < 5; i++) {
            // Four links sit at 1/5 to 4/5 of the way from the pivot to the platform's top centre.
            int cx = pivotX + (x + w / 2 - pivotX) * i / 5, cy = pivotY + (y - pivotY) * i / 5;
            PatrolActor.show(sheet, graphics, 1, 0, 0, cx - lw / 2, cy - lh / 2);
        }
        PatrolActor.show(sheet, graphics, 0, 0, 0, x, y);
    }
}
