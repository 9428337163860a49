/*
 * Holds one main-menu entry: GameScreen reads action to decide what a selection does and calls
 * draw with the suffix it wants shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One bar of the main menu: its label and the action GameScreen runs for it.
 */
public final class MenuItem {

    public final GameScreen game;
    public final String label;
    public final int action;

    public MenuItem(GameScreen p_game, String p_label, int p_action) {
        game = p_game;
        label = p_label;
        action = p_action;
    }

    /**
     * The label, and the suffix after it (the sound state), centred at x from top y.
     */
    public void draw(Graphics g, int p_x, int p_y, String p_suffix) {
        String s = label;
        // An empty suffix draws the label alone, with no trailing space.
        if (p_suffix.length() > 0) {
            s = label + " " + p_suffix;
        }
        game.text.drawString(s, p_x, p_y, Graphics.TOP | Graphics.HCENTER);
    }
}
