/*
 * Runs the crusher as a timed four-state cycle in tick. The state decides whether probeOverlap
 * hurts and which frame drawFront shows, while clipMove keeps the block solid in every state.
 * Falling and rising both work from topY, the raised position, and the drop distance read by load.
 */
import java.io.DataInputStream;

/**
 * Map object 33, a heavy block that waits, drops fast, shakes the screen on landing, waits and
 * creeps back up. It is solid, and hurts the player caught under it while it falls or rests.
 * States: 0 waiting up, 1 falling, 2 resting down, 3 rising.
 */
public final class CrusherActor extends Actor {
    public int x, y, topY, drop, state, timer;

    public CrusherActor() {
        super(41, 40);
    }

    public int getFlags() {
        // 0x20E enables tick, probeOverlap, drawFront and clipMove.
        return 0x20E;
    }

    /**
     * Reads u16 x, u16 y of the raised block and u16 drop distance.
     */
    public void load(DataInputStream data) {
        try {
            x = data.readUnsignedShort();
            y = topY = data.readUnsignedShort();
            drop = data.readUnsignedShort();
        } catch (Exception e) {
        }
    }

    public int clipMove(int px, int py, int pw, int ph, int d, int move) {
        return PatrolActor.block(x, y, w, h, px, py, pw, ph, d, move);
    }

    public int probeOverlap(int px, int py, int pw, int ph) {
        // The hurt box reaches 2 px below the block, so a player pinned underneath is caught.
        return (state == 1 || state == 2) && PatrolActor.overlap(x, y, w, h + 2, px, py, pw, ph) ? PatrolActor.hurt() : 0;
    }

    public void tick() {
        timer++;
        // timer counts from 0, so the block waits 41 ticks up and 21 ticks down. It falls 8 px a
        // tick, so a drop of 60 takes 8 ticks, and the last step is clamped to exactly topY +
        // drop.
        if (state == 0 && timer > 40) {
            state = 1;
        } else if (state == 1) {
            y += 8;
            if (y >= topY + drop) {
                y = topY + drop;
                state = 2;
                timer = 0;
                GameWorld.shakeTicks = 4;
                GameWorld.playSound(3);
            }
        } else if (state == 2 && timer > 20) {
            state = 3;
        } else if (state == 3) {
            // The rider is checked before the block moves, so a player standing on it is lifted by
            // the same pixel in the same tick.
            boolean ride = PatrolActor.carries(x, y, w);
            y--;
            if (ride)
                PatrolActor.carry(0, -1);
            if (y <= topY) {
                state = 0;
                timer = 0;
            }
        }
    }

    // Frame 1 while it falls or rests down.
    public void drawFront() {
        PatrolActor.show(sheet, graphics, 0, 0, state == 1 || state == 2 ? 1 : 0, x, y);
    }
}
