package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import Container.GameMIDlet;

/**
 * Starts the MIDlet headless, as the JAD names it, and goes through the intro to the menu.
 */
abstract class MenuHarness extends LevelHarness {

    static final int OK = -6, BACK = -7;

    static void launch() {
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", "src/main/resources/unnamed.jad", "--appclassloader", "system",
                "Container.GameMIDlet"});
        waitFor("screen", () -> GameMIDlet.getInstance() != null
                && Display.getDisplay(GameMIDlet.getInstance()).getCurrent() instanceof GameScreen, 5000);
        gs = (GameScreen) Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
    }

    static void startMenu() {
        launch();
        waitFor("menu", () -> {
            tap('0');
            return gs.state == GameScreen.STATE_MENU;
        }, 10000);
    }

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
