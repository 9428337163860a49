/*
 * Drives the crumbling ledge as a state machine in tick, with timer for each timed state and speed
 * for the fall. clipMove keeps it solid except while it is gone, and drawBack draws it with a
 * jitter while it shakes. Whether the player is riding is sampled once at the start of each tick.
 * That one sample both counts toward the crumble and carries the player down during the fall.
 */
import java.io.DataInputStream;

/**
 * Map object 37, a crumbling ledge. After the player has stood on it for 15 ticks it shakes for
 * 10 ticks, then falls with the player, gone once it leaves the map, and is back in its place 90
 * ticks later. Solid while it is there.
 */
public final class FallerActor extends Actor {
    // States: 0 still, 1 shaking, 2 falling, 3 gone.
    public int x, y, homeY, state, timer, speed;

    public FallerActor() {
        super(46, 45);
    }

    public int getFlags() {
        return 0x284;
    }

    /**
     * Reads u16 x, u16 y.
     */
    public void load(DataInputStream data) {
        try {
            x = data.readUnsignedShort();
            y = homeY = data.readUnsignedShort();
        } catch (Exception e) {
        }
    }

    public int clipMove(int px, int py, int pw, int ph, int d, int move) {
        return state == 3 ? move : PatrolActor.block(x, y, w, h, px, py, pw, ph, d, move);
    }

    public void tick() {
        boolean ride = PatrolActor.carries(x, y, w);
        if (state == 0) {
            // Stepping off resets the count, so the player must stand on the ledge 16 ticks in a
            // row.
            timer = ride ? timer + 1 : 0;
            if (timer > 15) {
                state = 1;
                timer = 0;
            }
        } else if (state == 1 && ++timer > 10) {
            state = 2;
            // speed grows by 1 each tick up to 8, so the ledge falls 1, 2, up to 8 px and then 8
            // px a tick.
            speed = 1;
            GameWorld.playSound(3);
        } else if (state == 2) {
            y += speed;
            if (ride)
                PatrolActor.carry(0, speed);
            if (speed < 8)
                speed++;
            if (y > GameWorld.worldHeight) {
                state = 3;
                timer = 0;
            }
        } else if (state == 3 && ++timer > 90) {
            state = 0;
            timer = 0;
            y = homeY;
        }
    }

    // Shakes sideways by a pixel while about to fall.
    public void drawBack() {
        if (state != 3)
            PatrolActor.show(sheet, graphics, 0, 0, 0, x + (state == 1 ? (timer & 1) * 2 - 1 : 0), y);
    }
}
