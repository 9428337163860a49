/*
 * Moves a platform back and forth along a straight line from its loaded start to start plus
 * offset. tick follows a triangle wave and moves a rider by the same step before the platform's
 * own position changes.
 */
import java.io.DataInputStream;

/**
 * Map object 26, a floating platform going to and fro, 1 px per tick, between its place and an
 * offset. It is solid (clipMove) and carries the player standing on it.
 */
public final class FloatActor extends Actor {
    public int x, y, x0, y0, dx, dy, t, len;

    public FloatActor() {
        super(35, 34);
    }

    public int getFlags() {
        return 0x284;
    }

    /**
     * Reads u16 x, u16 y, then the signed 16-bit offsets dx, dy of the far end of the trip.
     */
    public void load(DataInputStream data) {
        try {
            x = x0 = data.readUnsignedShort();
            y = y0 = data.readUnsignedShort();
            dx = data.readShort();
            dy = data.readShort();
        } catch (Exception e) {
        }
        // The trip takes as many ticks as the larger offset, so the longer axis moves 1 px a tick.
        // A len of 0 leaves the platform still.
        len = Math.max(Math.abs(dx), Math.abs(dy));
    }

    public int clipMove(int px, int py, int pw, int ph, int d, int move) {
        return PatrolActor.block(x, y, w, h, px, py, pw, ph, d, move);
    }

    // t runs 0..2*len; the platform is at the far end at t = len.
    public void tick() {
        if (len == 0)
            return;
        t = (t + 1) % (2 * len);
        int s = t < len ? t : 2 * len - t;
        // For dx 30, dy 10 and s 15, this gives x0 + 15 and y0 + 5. Integer division rounds toward
        // zero.
        int nx = x0 + dx * s / len, ny = y0 + dy * s / len;
        boolean ride = PatrolActor.carries(x, y, w);
        if (ride)
            PatrolActor.carry(nx - x, ny - y);
        x = nx;
        y = ny;
    }

    public void drawBack() {
        PatrolActor.show(sheet, graphics, 0, 0, 0, x, y);
    }
}
