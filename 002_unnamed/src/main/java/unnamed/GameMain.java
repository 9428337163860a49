/*
 * Runs the boss sprite. Each update wakes it once the player is within 200 pixels sideways, then
 * steers it toward the player, hops every 30 ticks and hurts the player on contact through
 * FrameTimer.hurt, whose safeTimer limits how often that lands. die replaces HazardLayer.die to
 * open the barrier, add points and burst particles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The '@' boss. Once the player comes near it walks at the player and jumps now and then, with
 * its health bar at the top of the screen. Its death removes the '/' barrier; on the last level
 * it completes the game.
 */
public final class GameMain extends HazardLayer {

    public final static int MAX_HEALTH = 150;
    public boolean awake;

    public GameMain(int p_x, int p_y, GameScreen p_game) {
        // Type 3 with a 40 by 40 box, facing left.
        super(p_x, p_y, 3, 40, 40, p_game);
        health = MAX_HEALTH;
        direction = -1;
    }

    public void update() {
        super.update();
        FrameTimer p = game.player;
        if (Math.abs(p.x - x) < 200) {
            // Never reset, so once woken the boss keeps chasing and its health bar stays on
            // screen.
            awake = true;
        }
        if (awake) {
            direction = (p.x < x) ? -1 : 1;
            // it stops at ledges
            if ((Math.abs(p.x - x) > 4)
                    && solid(x + direction * (width / 2 + 2), y + 1)) {
                walk(direction * 2);
            }
            if (onGround && (tick % 30 == 0)) {
                vy = -8;
            }
        }
        fall();
        if (touches(p)) {
            p.hurt(30, x);
        }
    }

    public void die() {
        removed = true;
        game.clearPathTiles();
        game.addScore(500);
        game.spawnParticles(x - game.cameraX, y - 20 - game.cameraY, 1, 1, 4, 30);
        if (game.level == GameScreen.LEVEL_COUNT - 1) {
            game.cleared = true;
        }
    }

    public void draw(Graphics g) {
        drawFrame(g, game.slotImages[3][(direction == 1) ? 0 : 1], (tick >> 2) & 1, 40);
        if (awake) {
            // health bar between its two end pieces
            g.drawImage(game.barLeft, 60, 30, 0);
            g.drawImage(game.barRight, 180, 30, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0x601000);
            g.fillRect(60 + game.barLeft.getWidth(), 31, 120 - 2 * game.barLeft.getWidth(), 6);
            g.setColor(0xFF3010);
            // The fill is the inner width scaled by health over 150: with 8-pixel end pieces the
            // bar is 104 wide, and at health 75 it fills 52.
            g.fillRect(60 + game.barLeft.getWidth(), 31,
                    (120 - 2 * game.barLeft.getWidth()) * health / MAX_HEALTH, 6);
        }
    }
}
