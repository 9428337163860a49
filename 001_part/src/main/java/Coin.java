/*
 * A coin read from the map with its position and value. The world's overlap probe marks it taken
 * and awards it, and drawBack stops drawing it from then on.
 */
import java.io.DataInputStream;

/**
 * Map object 14, a spinning coin. The player's touch takes it: its value goes to the score and
 * floats up as a number, with effect sound 0.
 */
public final class Coin extends Actor {
    public int x, y, value;
    public boolean taken;

    public Coin() {
        super(53, 52);
    }

    public int getFlags() {
        // 0x82 enables probeOverlap and drawBack only.
        return 0x82;
    }

    /**
     * Reads u16 x, u16 y and u8 value.
     */
    public void load(DataInputStream data) {
        try {
            x = data.readUnsignedShort();
            y = data.readUnsignedShort();
            value = data.readUnsignedByte();
        } catch (Exception e) {
        }
    }

    public int probeOverlap(int px, int py, int pw, int ph) {
        if (!taken && PatrolActor.overlap(x, y, w, h, px, py, pw, ph)) {
            // taken is set at once and checked first, so the value is awarded a single time
            // however many frames the player stays on the coin.
            taken = true;
            GameWorld.addScore(value, true);
            GameWorld.spawnDigitEffect(x, y, value);
            GameWorld.playSound(0);
        }
        return 0;
    }

    // The spin follows the HUD's blink clock, one frame every 3 ticks.
    public void drawBack() {
        if (!taken)
            PatrolActor.show(sheet, graphics, 0, 0, GameWorld.blinkTimer / 3 % sheet.getSequenceLength(0), x, y);
    }
}
