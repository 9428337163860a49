/*
 * Rolling log. tick moves it 2 px, carries a rider or pushes the player through PatrolActor's
 * helpers, and turns it at minX and maxX. clipMove lets it stop the player's own moves through
 * PatrolActor.block.
 */
import java.io.DataInputStream;

/**
 * Map object 32, a log rolling to and fro along the ground over its range, 2 px per tick. It is
 * solid: it carries the player standing on it and pushes a player in its way, turning round when
 * the push is stopped by a wall.
 */
public final class RollerActor extends Actor {
    public int x, y, minX, maxX, dir = 2, frame;

    public RollerActor() {
        super(39, 38);
    }

    public int getFlags() {
        return 0x284;
    }

    /**
     * Reads u16 x, u16 y (top-left) and u16 range rolled rightwards from x.
     */
    public void load(DataInputStream data) {
        try {
            x = minX = data.readUnsignedShort();
            y = data.readUnsignedShort();
            maxX = x + data.readUnsignedShort();
        } catch (Exception e) {
        }
    }

    public int clipMove(int px, int py, int pw, int ph, int d, int move) {
        return PatrolActor.block(x, y, w, h, px, py, pw, ph, d, move);
    }

    public void tick() {
        int dx = dir == 2 ? 2 : -2;
        // Riding is tested before the log moves, so the rider goes along with this tick's 2 px.
        boolean ride = PatrolActor.carries(x, y, w);
        x += dx;
        if (ride)
            PatrolActor.carry(dx, 0);
        else if (PatrolActor.meets(x, y, w, h) && PatrolActor.carry(dx, 0) != dx)
            dir = 3 - dir;
        if (x >= maxX)
            dir = 1;
        else if (x <= minX)
            dir = 2;
        // Adding length - 1 steps back one frame, so with 8 frames a log rolling left shows 0, 7,
        // 6, ...
        frame = (frame + (dir == 2 ? 1 : sheet.getSequenceLength(0) - 1)) % sheet.getSequenceLength(0);
    }

    public void drawBack() {
        PatrolActor.show(sheet, graphics, 0, 0, frame, x, y);
    }
}
