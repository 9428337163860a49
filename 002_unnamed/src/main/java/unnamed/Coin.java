/*
 * Spins a coin on a 16-pixel frame strip and, when the player touches it, removes it, adds 25 to
 * the score and throws particles at its position on screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The '}' coin: spins in place and scores when the player touches it.
 */
public final class Coin extends HazardLayer {

    public Coin(int p_x, int p_y, GameScreen p_game) {
        super(p_x, p_y - 2, 5, 16, 16, p_game);
    }

    public void update() {
        super.update();
        if (touches(game.player)) {
            // Marking it removed right away keeps the coin from scoring more than once.
            removed = true;
            game.addScore(25);
            game.spawnParticles(x - game.cameraX, y - 8 - game.cameraY, 0, 2, 2, 6);
        }
    }

    public void draw(Graphics g) {
        // (tick >> 1) & 3 cycles four frames, one step every two ticks.
        drawFrame(g, game.coinFlash, (tick >> 1) & 3, 16);
    }
}
