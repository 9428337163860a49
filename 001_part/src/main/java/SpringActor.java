/*
 * Spring: probeAlt answers the launch speed for a player's box resting on it and starts the
 * squeeze. tick runs the squeeze through animation 0, and drawBack shows it.
 */
import java.io.DataInputStream;

/**
 * Map object 40, a spring on the ground. A player landing on it or standing on it is launched
 * upwards (probeAlt answers the launch speed), the spring squeezes through its animation and
 * effect 2 plays. The bounce pad (type 15) is a spring whose launch grows with each bounce.
 */
public class SpringActor extends Actor {
    public int x, y, squeeze = -1;

    public SpringActor() {
        this(63, 62);
    }

    SpringActor(int image, int data) {
        super(image, data);
    }

    public int getFlags() {
        return 0x94;
    }

    /**
     * Reads u16 x, u16 y (top-left).
     */
    public void load(DataInputStream data) {
        try {
            x = data.readUnsignedShort();
            y = data.readUnsignedShort();
        } catch (Exception e) {
        }
    }

    // Speed of the launch, in px per tick upwards.
    int launch() {
        // A launch of 20 rises 20 + 19 + ... + 1 = 210 px in Player's jump.
        return 20;
    }

    /**
     * The player's box moving down (dir 4) with its feet on the spring: answers the launch speed.
     */
    public int probeAlt(int px, int py, int pw, int ph, int dir) {
        // ph + 2 stretches the player's box 2 px down, so feet resting exactly on the top edge (py
        // + ph = y) still touch.
        if (dir != 4 || !PatrolActor.overlap(x, y, w, h, px, py, pw, ph + 2))
            return 0;
        // Every probe restarts the squeeze, so a player standing on the spring replays it from
        // frame 0.
        squeeze = 0;
        GameWorld.playSound(2);
        return launch();
    }

    public void tick() {
        // squeeze -1 is rest, drawn as frame 0.
        if (squeeze > -1 && ++squeeze >= sheet.getSequenceLength(0))
            squeeze = -1;
    }

    public void drawBack() {
        PatrolActor.show(sheet, graphics, 0, 0, squeeze < 0 ? 0 : squeeze, x, y);
    }
}
