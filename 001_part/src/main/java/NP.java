/*
 * Starts the game once: the first startApp keeps the MIDlet in np, builds the GameMain canvas,
 * shows it and runs it on a new thread. destroyApp saves the settings.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the game canvas and runs the game on a thread of its own; every screen is
 * a loop on that thread fed by the canvas's key events.
 */
public final class NP extends MIDlet {
    public static NP np;
    public static GameMain main;
    /** Settings, 1 for on: sound, spoken lines and hints. */
    public byte sound = 1, replics = 1, hints = 1;

    protected void startApp() {
        // main stays set after the first start, so a resume brings back the same canvas without a
        // second game thread.
        if (main == null) {
            np = this;
            main = new GameMain();
            Display.getDisplay(this).setCurrent(main);
            new Thread(main).start();
        } else {
            Display.getDisplay(this).setCurrent(main);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameMain.saveParams();
    }
}
