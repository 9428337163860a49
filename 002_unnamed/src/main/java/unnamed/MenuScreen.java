/*
 * Runs the '&' character: each update checks for contact with the player and opens a dialog block
 * on the frame that contact begins.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The '&' character. Walking into it opens its dialog block: 17 on level 0 (whose last block
 * follows by itself), else the level's last block, which starts the next level. From level 2 on it
 * first asks for the four items and shows the block before the last until they are found.
 */
public final class MenuScreen extends HazardLayer {

    public boolean near;

    public MenuScreen(int p_x, int p_y, GameScreen p_game) {
        // Type 4 with a 20 by 30 box.
        super(p_x, p_y, 4, 20, 30, p_game);
    }

    public void update() {
        super.update();
        boolean t = touches(game.player);
        // near holds the previous frame's contact, so the dialog opens once per approach and not
        // on every frame of overlap.
        if (t && !near) {
            int block = game.lastStage;
            if (game.level == 0) {
                block = 17;
            } else if ((game.level >= 2) && (game.collected < 4)) {
                // For example, level 3 with 2 items opens lastStage - 1, and with all 4 items it
                // opens lastStage.
                block = game.lastStage - 1;
            }
            game.showStage(block);
        }
        near = t;
    }

    public void draw(Graphics g) {
        // Alternates between the two title frames every 8 ticks.
        drawFrame(g, game.titleFrames[(tick >> 3) & 1], 0, 20);
    }
}
