/*
 * Runs the game by creating a single GameScreen on the first startApp and starting its thread. A
 * later startApp shows the same screen again and starts its thread once more. destroyApp saves the
 * settings and stops the sound, and quit, which GameScreen calls, does this before notifying the
 * platform.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import unnamed.GameScreen;

/**
 * The MIDlet: builds the one GameScreen, which shows itself through setDisplayable, and runs
 * its thread.
 */
public final class GameMIDlet extends MIDlet {

    /**
     * Static so that GameScreen can reach the MIDlet through getInstance.
     */
    public static GameMIDlet instance;
    public GameScreen screen;

    public GameMIDlet() {
        // GameScreen's constructor asks getInstance for the MIDlet, so it is set first.
        instance = this;
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    public void setDisplayable(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
        } else {
            // back from a pause: the new thread replaces the old one
            setDisplayable(screen);
        }
        // Runs on every startApp, for a new screen as well as one that already exists.
        screen.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The check covers destroyApp being called before startApp ever built the screen.
        if (screen != null) {
            screen.settings.save();
            screen.sound.stopAll();
        }
    }

    /**
     * Called by GameScreen on its own thread after it has saved and stopped.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
