/*
 * Moves a background piece across the screen. update shifts x left in screen pixels and wraps it,
 * and draw places it with a vertical parallax of a quarter of the camera's scroll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A background piece of levels 0-2 (type 12, drawn by drawBackground behind the scenery). It
 * drifts left one pixel every p_slow frames in screen pixels and wraps around; variant 1 floats
 * higher than variant 0.
 */
public final class LevelDecoration extends HazardLayer {

    public final static int WRAP = 326;
    public int variant;
    public int slow;

    public LevelDecoration(int p_x, int p_variant, int p_slow, GameScreen p_game) {
        // Variant 1 sits at screen y 40 and variant 0 at screen y 100.
        super(p_x, (p_variant == 1) ? 40 : 100, 12, 0, 0, p_game);
        variant = p_variant;
        slow = p_slow;
    }

    public void update() {
        super.update();
        // p_slow must not be 0, or the modulo throws ArithmeticException; a value of 3 moves the
        // piece one pixel every third frame.
        if (tick % slow == 0) {
            x--;
        }
        if (x < -86) {
            // Once past -86 it jumps 326 to the right, so -87 becomes 239.
            x += WRAP;
        }
    }

    public void draw(Graphics g) {
        // the scenery drawn after this sets no clip, so the full screen is left open
        g.setClip(0, 0, GameScreen.SIZE_ORIGINAL_X, GameScreen.SIZE_ORIGINAL_Y);
        g.drawImage(game.gateImages[variant], x, y - game.cameraY / 4, 0);
    }
}
