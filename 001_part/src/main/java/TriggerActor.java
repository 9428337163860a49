/*
 * Chase wall. tick starts it when Player.posX reaches lineX, moves it 2 px per tick from startX
 * and stops it at endX, holding GameWorld.activeEventSlot at 0 meanwhile and -1 after; trigger
 * resets it. probeOverlap hurts only while it runs, and drawFront shows it animated once started.
 */
import java.io.DataInputStream;

/**
 * Map object 51, the event of a chase map (its presence gives the map looped track 83 and no
 * effect sounds, GameWorld.loadLevel). When the player passes its line, a rumbling wall sets off
 * from startX after the player at 2 px per tick until it reaches endX; the wall hurts on touch.
 * While it runs, activeEventSlot is 0, so a respawn calls trigger(), which puts the wall back
 * and re-arms the line.
 */
public final class TriggerActor extends Actor {
    public int lineX, startX, endX, x, y;
    public boolean running, done;

    public TriggerActor() {
        super(61, 60);
    }

    public int getFlags() {
        return 0x0E;
    }

    /**
     * Reads u16 line x, u16 wall start x, u16 wall end x and u16 wall top y.
     */
    public void load(DataInputStream data) {
        try {
            lineX = data.readUnsignedShort();
            x = startX = data.readUnsignedShort();
            endX = data.readUnsignedShort();
            y = data.readUnsignedShort();
        } catch (Exception e) {
        }
    }

    // Re-arms the event after a respawn.
    public void trigger() {
        x = startX;
        running = false;
        done = false;
    }

    public void tick() {
        if (!running && !done && Player.posX >= lineX) {
            running = true;
            GameWorld.activeEventSlot = 0;
        }
        if (running) {
            x += 2;
            // Set again on every running tick, so the screen shakes until the wall stops.
            GameWorld.shakeTicks = 1;
            // For example, from startX 100 to endX 500 the wall runs 200 ticks.
            if (x >= endX) {
                running = false;
                done = true;
                GameWorld.activeEventSlot = -1;
            }
        }
    }

    public int probeOverlap(int px, int py, int pw, int ph) {
        // A stopped wall is still drawn but does no harm.
        return running && PatrolActor.overlap(x, y, w, h, px, py, pw, ph) ? PatrolActor.hurt() : 0;
    }

    public void drawFront() {
        if (running || done)
            PatrolActor.show(sheet, graphics, 0, 0, GameWorld.blinkTimer / 2 % sheet.getSequenceLength(0), x, y);
    }
}
