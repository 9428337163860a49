/*
 * Moves a ground walker 2 pixels a frame under gravity, turning back at walls and ledges. It hurts
 * the player for 20 on touch, vanishes once it falls below the map, and when it dies scores 100
 * and gives off particles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The '#' walker: paces its ground, turning at walls and ledges, and hurts the player on touch.
 */
public final class Enemy extends HazardLayer {

    public Enemy(int p_x, int p_y, GameScreen p_game) {
        super(p_x, p_y, 1, 20, 20, p_game);
        health = 60;
        direction = -1;
    }

    public void update() {
        super.update();
        // It turns when walk is refused, or when it is on the ground and the point half its width
        // plus 2 ahead, one pixel below its feet, is not solid.
        if (!walk(direction * 2)
                || (onGround && !solid(x + direction * (width / 2 + 2), y + 1))) {
            direction = -direction;
        }
        fall();
        // Removed once its y reaches the map's bottom edge in pixels.
        if (y >= GameScreen.LEVEL_TILES_Y * GameScreen.TILE_SIZE) {
            removed = true;
        }
        if (touches(game.player)) {
            game.player.hurt(20, x);
        }
    }

    public void die() {
        removed = true;
        game.addScore(100);
        game.spawnParticles(x - game.cameraX, y - 10 - game.cameraY, 0, 0, 3, 12);
    }

    public void draw(Graphics g) {
        // Image set 0 is for facing right (direction 1) and set 1 for facing left, with two frames
        // switching every four ticks.
        drawFrame(g, game.slotImages[1][(direction == 1) ? 0 : 1], (tick >> 2) & 1, 20);
    }
}
