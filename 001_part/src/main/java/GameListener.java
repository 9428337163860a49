/*
 * Checks the score once per tick and moves its threshold up one step each time the score reaches
 * it. The life effects follow only when GameWorld.changeLives(true) reports success.
 */
import java.io.DataInputStream;

/**
 * Map object 34, an unseen listener on the score: each time the score reaches its next step it
 * gives an extra life (GameWorld.changeLives), floats a 1 over the player and plays effect 2.
 * The first step is the next multiple of the step above the score the map starts with.
 */
public final class GameListener extends Actor {
    public int step, next;

    public int getFlags() {
        return 4;
    }

    /**
     * Reads u16 step in points.
     */
    public void load(DataInputStream data) {
        try {
            step = data.readUnsignedShort();
        } catch (Exception e) {
        }
        if (step < 1)
            step = 100;
        // A step of 500 and a starting score of 1200 give 1500. A score of exactly 1000 also gives
        // 1500, not 1000.
        next = (GameWorld.score / step + 1) * step;
    }

    public void tick() {
        if (GameWorld.score >= next) {
            // Only one step is passed per tick, so a large score jump is caught up over the
            // following ticks.
            next += step;
            if (GameWorld.changeLives(true)) {
                GameWorld.spawnDigitEffect(Player.posX, Player.posY - 16, 1);
                GameWorld.playSound(2);
            }
        }
    }
}
