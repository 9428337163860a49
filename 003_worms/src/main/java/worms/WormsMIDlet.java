/*
 * Creates the Game canvas once, shows and starts it on every startApp, and stops it on pause and
 * on destroy.
 */
package worms;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Starts the game canvas and its loop.
public final class WormsMIDlet extends MIDlet {
    public static WormsMIDlet instance;
    public Game game;

    protected void startApp() {
        instance = this;
        // A resumed MIDlet keeps its existing game.
        if (game == null) {
            game = new Game(this);
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() {
        game.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }
}
