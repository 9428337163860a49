/*
 * Signpost: tick waits for the player's box to meet it, then marks it read, queues the hint when
 * hints are on and opens the panel; drawBack shows frame 1 from then on.
 */
import java.io.DataInputStream;

/**
 * Map object 30, a signpost with words for the player. The first time the player walks into it,
 * it queues its hint (table 23) when hints are on, then shows its text panel (table 14) through
 * showTextPanel. A record id of 0 means none.
 */
public final class TextRenderer extends Actor {
    public int x, y, panelId, hintId;
    public boolean read;

    public TextRenderer() {
        super(59, 58);
    }

    public int getFlags() {
        return 0x84;
    }

    /**
     * Reads u16 x, u16 y, u8 panel record id, u8 hint record id.
     */
    public void load(DataInputStream data) {
        try {
            x = data.readUnsignedShort();
            y = data.readUnsignedShort();
            panelId = data.readUnsignedByte();
            hintId = data.readUnsignedByte();
        } catch (Exception e) {
        }
    }

    public void tick() {
        if (!read && PatrolActor.meets(x, y, w, h)) {
            // read is set before the calls and never cleared here, so the sign acts only once.
            read = true;
            // Hint first, then panel; each needs a non-zero record id.
            if (hintId > 0 && NP.np.hints != 0)
                GameWorld.queueHint(hintId);
            if (panelId > 0)
                GameWorld.showTextPanel(panelId);
        }
    }

    // Frame 1 once read.
    public void drawBack() {
        PatrolActor.show(sheet, graphics, 0, 0, read ? 1 : 0, x, y);
    }
}
