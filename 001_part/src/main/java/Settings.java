/*
 * Camera zone: each tick tests the player's centre column against x .. x + width and writes
 * GameWorld.cameraMode only when that answer changes.
 */
import java.io.DataInputStream;

/**
 * Map object 11, an unseen zone holding a camera setting of the map: while the player is inside
 * it, GameWorld.cameraMode takes the zone's mode (0 leads the way the player faces, 1 keeps the
 * player right of centre, 2 centres the player, 3 holds the camera still); leaving it restores
 * mode 0.
 */
public final class Settings extends Actor {
    public int x, width, mode;
    public boolean inside;

    public int getFlags() {
        return 4;
    }

    /**
     * Reads u16 x, u16 width of the zone and u8 camera mode.
     */
    public void load(DataInputStream data) {
        try {
            x = data.readUnsignedShort();
            width = data.readUnsignedShort();
            mode = data.readUnsignedByte();
        } catch (Exception e) {
        }
    }

    public void tick() {
        // posX + 9 is the middle of the 18 px wide box.
        int cx = Player.posX + 9;
        boolean now = cx >= x && cx < x + width;
        // Writing only on entry and exit leaves cameraMode alone on every other tick, whatever
        // else set it.
        if (now != inside)
            GameWorld.cameraMode = (byte) (now ? mode : 0);
        inside = now;
    }
}
