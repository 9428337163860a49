/*
 * Holds the position, box, speed and timers that every sprite shares, with tile-based movement
 * built on game.tileBlocked. walk moves sideways only when no solid tile is in the way, fall
 * applies gravity and landing, and touches and contains test for overlap. Subclasses call
 * super.update each frame to advance tick and hurtTimer, which drawFrame reads for animation and
 * for the blink after damage. damage lowers health and calls the overridable die when it reaches
 * zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every sprite in GameScreen.sprites. x and y are world pixels at the sprite's bottom
 * centre; width and height give its box. contains() takes screen pixels, the space in which
 * checkHazardHit draws its hit effect and particles.
 */
public class HazardLayer {

    public int type;
    public int health;
    public int x, y;
    public boolean removed;
    public int width, height;
    public int vx, vy;
    /**
     * 1 faces right and -1 faces left; subclasses multiply their offsets by it.
     */
    public int direction = 1;
    public boolean onGround;
    /**
     * Frames since creation, counted by update; animation and blinking read it.
     */
    public int tick;
    public int hurtTimer;
    public final GameScreen game;

    public HazardLayer(int p_x, int p_y, int p_type, int p_width, int p_height, GameScreen p_game) {
        x = p_x;
        y = p_y;
        type = p_type;
        width = p_width;
        height = p_height;
        game = p_game;
    }

    /**
     * Screen point inside the box: the camera is added back to compare with world pixels.
     */
    public boolean contains(int p_x, int p_y) {
        int wx = p_x + game.cameraX;
        int wy = p_y + game.cameraY;
        // With width 14 the box spans x-7 to x+7 across, and from y-height down to the feet at y.
        return (wx >= x - width / 2) && (wx <= x + width / 2)
                && (wy >= y - height) && (wy <= y);
    }

    public void damage(int p_damage) {
        health -= p_damage;
        // Starts the four-frame blink that drawFrame shows.
        hurtTimer = 4;
        if (health <= 0) {
            // Clamped at 0, so a bar scaled by health does not go negative.
            health = 0;
            die();
        }
    }

    /**
     * Called once when health runs out.
     */
    public void die() {
        removed = true;
    }

    public void update() {
        tick++;
        if (hurtTimer > 0) {
            hurtTimer--;
        }
    }

    public void draw(Graphics g) {
    }

    /**
     * Boxes of the two sprites overlap.
     */
    public boolean touches(HazardLayer o) {
        // Across, the centres must be closer than half the summed widths; vertically, the top of
        // each box must lie above the other's feet.
        return (Math.abs(o.x - x) < (o.width + width) / 2)
                && (o.y - o.height < y) && (y - height < o.y);
    }

    public boolean solid(int p_x, int p_y) {
        return game.tileBlocked(p_x, p_y) == 1;
    }

    /**
     * Moves p_dx sideways unless a solid tile is in the way; false when blocked.
     */
    public boolean walk(int p_dx) {
        int edge = x + p_dx + ((p_dx > 0) ? width / 2 : -width / 2);
        // Tests the leading edge at the feet, the middle and the head; a blocked step is refused
        // whole, so a sprite can stop up to p_dx - 1 pixels short of a wall.
        if (solid(edge, y - 1) || solid(edge, y - height / 2) || solid(edge, y - height + 1)) {
            return false;
        }
        x += p_dx;
        return true;
    }

    /**
     * Gravity: moves by vy, then vy grows by 1, at most 10. A jump of -9 rises 45 pixels, two
     * tiles. Landing snaps the feet (y) to the top of the tile below; a head bump stops the rise.
     * The bottom edge of the map (y 400) counts as ground.
     */
    public void fall() {
        int ny = y + vy;
        // The speed grows after ny is taken, so a jump of -9 moves 9 pixels, then 8, and so on.
        vy++;
        if (vy > 10) {
            vy = 10;
        }
        int l = x - width / 2 + 1;
        int r = x + width / 2 - 1;
        // Only a downward or zero move can land; a sprite at rest with vy 0 probes its feet line
        // again, which is the top row of the tile it landed on, so it stays grounded frame after
        // frame.
        if ((ny >= y) && (solid(l, ny) || solid(r, ny))) {
            // Rounds ny down to a multiple of TILE_SIZE, the top of the solid tile row that was
            // hit.
            y = ny / GameScreen.TILE_SIZE * GameScreen.TILE_SIZE;
            vy = 0;
            onGround = true;
            return;
        }
        onGround = false;
        // Rising into a solid tile above the head stops the rise without moving the sprite, and
        // gravity takes over on the next frame.
        if ((ny < y) && (solid(l, ny - height) || solid(r, ny - height))) {
            vy = 0;
            return;
        }
        y = ny;
    }

    /**
     * Draws frame p_frame of a strip of p_fw-wide frames, bottom-centred, clipped to the frame.
     * A sprite hit a moment ago blinks.
     */
    public void drawFrame(Graphics g, Image p_img, int p_frame, int p_fw) {
        if ((hurtTimer > 0) && ((tick & 1) == 1)) {
            return;
        }
        int sx = x - game.cameraX - p_fw / 2;
        // Bottom-centres the frame, with the image's full height placed above the feet.
        int sy = y - game.cameraY - p_img.getHeight();
        g.setClip(sx, sy, p_fw, p_img.getHeight());
        // Shifting the strip left by p_frame frame widths brings that frame under the clip.
        g.drawImage(p_img, sx - p_frame * p_fw, sy, 0);
        // Restores the full-screen clip for whatever is drawn next.
        g.setClip(0, 0, GameScreen.SIZE_ORIGINAL_X, GameScreen.SIZE_ORIGINAL_Y);
    }
}
