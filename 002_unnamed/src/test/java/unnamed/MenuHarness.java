/*
 * Adds key codes and menu moves to LevelHarness for the menu tests. open presses down until the
 * wanted item is selected, fires, then waits up to 5 s for the target state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Keys and menu moves of the menu jobs.
 */
abstract class MenuHarness extends LevelHarness {

    /**
     * Raw soft-key codes sent as they are, not through getKeyCode.
     */
    static final int OK = -6, BACK = -7;

    static int key(int gameAction) {
        return gs.getKeyCode(gameAction);
    }

    /** Moves the menu selection to the item and rolls the menu into its screen. */
    static void open(int item, int state) {
        while (gs.selected != item) {
            tap(key(Canvas.DOWN));
        }
        tap(key(Canvas.FIRE));
        waitFor("state " + state, () -> gs.state == state, 5000);
    }
}
