/*
 * Moves a flier that patrols left and right around its spawn point while bobbing up and down,
 * hurts the player for 10 on touch, and when it dies scores 50 and gives off particles. Its frames
 * come from the image set for the current level.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The '$' flier: swings 60 pixels either side of its tile, bobbing up and down. Its look follows
 * the level's image group: clouds on levels 1-2, bubbles on 3-5, leaves on 6-7.
 */
public final class Creature extends HazardLayer {

    public int homeX, homeY;

    public Creature(int p_x, int p_y, GameScreen p_game) {
        super(p_x, p_y, 2, 20, 16, p_game);
        health = 30;
        homeX = p_x;
        // The bob is centred 20 pixels above the spawn y.
        homeY = p_y - 20;
    }

    public void update() {
        super.update();
        x += direction * 2;
        // It turns back past 60 pixels from home or at a solid point 10 pixels ahead in its
        // direction.
        if ((x > homeX + 60) || (x < homeX - 60) || solid(x + direction * 10, y - 8)) {
            direction = -direction;
        }
        // triangle wave of +-10 pixels over 40 frames
        int t = tick % 40;
        // At t 0, y is homeY - 10; at t 20 it is homeY + 10; at t 39 it is homeY - 9, so it rises
        // and falls 20 pixels every 40 frames.
        y = homeY + ((t < 20) ? t : 40 - t) - 10;
        if (touches(game.player)) {
            game.player.hurt(10, x);
        }
    }

    public void die() {
        removed = true;
        game.addScore(50);
        game.spawnParticles(x - game.cameraX, y - 8 - game.cameraY, 0, 2, 3, 10);
    }

    public void draw(Graphics g) {
        // d picks the facing (0 for right, 1 for left), and f alternates every four ticks.
        int d = (direction == 1) ? 0 : 1;
        int f = (tick >> 2) & 1;
        Image[][] look = null;
        if (game.level >= 6) {
            look = game.leafImages;
        } else if (game.level >= 3) {
            look = game.bubbleImages;
        } else if (game.level >= 1) {
            look = game.cloudImages;
        }
        // Below level 1 there is no level look, and the slot 2 strip is used with f as its frame.
        if (look == null) {
            drawFrame(g, game.slotImages[2][d], f, 20);
        } else {
            // The level sets hold one image per facing and frame, so each is drawn as frame 0.
            drawFrame(g, look[d][f], 0, 20);
        }
    }
}
