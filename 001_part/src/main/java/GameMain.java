/*
 * Runs the whole session on the canvas thread. run shows the loading bar between startup steps,
 * opens the main bank and music, and restores the save, then loops between menu and game until
 * exit. Each menu pass builds a GameFlow, each chosen game builds a GameWorld, and both are
 * released before the next pass. saveParams writes six ints and three bytes, and loadParams reads
 * them back in the same order, so the two must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its thread: loads the main bank, reads the save, then runs the main menu
 * and the game in turn until the player exits.
 */
public final class GameMain extends GameCanvas2 implements Runnable {
    /** The main bank of images, texts, fonts, sprite sheets and tracks. */
    public static ImageBank resources;
    public static MusicManager music;
    /** Two scroll markers side by side: "more above" left, "more below" right. */
    public static Image titleImage;
    public static int titleClipWidth, titleClipHeight;

    /** Play the logo intro (and the sound question) on the next menu entry. */
    public static boolean animate;
    public static boolean haveSaveGame;
    /** Full mode, unlocked by the menu's key sequence; initialized carries it into a game. */
    public static boolean full, initialized;
    /** Exit chosen in the pause menu: the MIDlet ends after the game. */
    public static boolean quitRequested;

    /** Saved game: the map to go on from (0 is the first) and the GameWorld values named alike. */
    public static int savedMap, savedStartLives, savedCurrentLives, savedScore, savedLives,
            savedMaxLives;

    /** Map a new game starts on. */
    public static final int FIRST_MAP = 0;
    public static int splashStep;

    /** One step of the loading bar, shown at once. */
    public final void drawSplash() {
        Graphics g = this.graphics;
        // The splash always paints a fixed 240 x 320 area.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.drawRect(40, 200, 160, 8);
        splashStep = (splashStep + 1) % 20;
        // The bar grows in twentieths of 157 px and wraps around. Step 0 draws 7 px and step 19
        // the full 157.
        g.fillRect(42, 202, 157 * (splashStep + 1) / 20, 5);
        flushFrame();
    }

    public void run() {
        drawSplash();
        resources = new ImageBank("main");
        titleImage = resources.getImage(1);
        // Half the width clips the image to one of the two side-by-side markers.
        titleClipWidth = titleImage.getWidth() / 2;
        titleClipHeight = titleImage.getHeight();
        drawSplash();
        music = new MusicManager();
        resetSaveParams();
        loadParams();
        drawSplash();
        animate = true;
        // Menu choice 5 ends the loop at once. An exit from the pause menu ends it after that
        // game.
        while (!quitRequested) {
            new GameFlow();
            int choice = GameFlow.runMainMenu();
            GameFlow.releaseMenu();
            if (choice == 5) {
                break;
            }
            // initialized takes the unlock state just before each game is built.
            initialized = full;
            new GameWorld();
            // Menu choice 1 starts the game with argument 1, and every other choice with 0.
            GameWorld.runGame(choice == 1 ? 1 : 0);
            GameWorld.release();
            // Refreshed from savedMap, so the next menu offers a save only beyond the first map.
            haveSaveGame = savedMap > 0;
        }
        // The save is written once, when the loop ends for either reason.
        saveParams();
        NP.np.notifyDestroyed();
    }

    /** New-game values, as the GameWorld constructor sets them, on the first map. */
    public static void resetSaveParams() {
        savedMap = FIRST_MAP;
        savedStartLives = 3;
        savedCurrentLives = 3;
        savedScore = 0;
        savedLives = 3;
        savedMaxLives = 5;
    }

    /** Writes the saved game and the settings to the record store. */
    public static void saveParams() {
        haveSaveGame = savedMap > 0;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(savedMap);
            out.writeInt(savedStartLives);
            out.writeInt(savedCurrentLives);
            out.writeInt(savedScore);
            out.writeInt(savedLives);
            out.writeInt(savedMaxLives);
            out.writeByte(NP.np.sound);
            out.writeByte(NP.np.replics);
            out.writeByte(NP.np.hints);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The store holds a single record. The first save adds it, and later saves overwrite
            // record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Throwable e) {
        }
    }

    /** Reads what saveParams wrote; without a record the new-game values stay. */
    public static void loadParams() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // A new store has no records, so the values from resetSaveParams stay in place.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                savedMap = in.readInt();
                savedStartLives = in.readInt();
                savedCurrentLives = in.readInt();
                savedScore = in.readInt();
                savedLives = in.readInt();
                savedMaxLives = in.readInt();
                NP.np.sound = in.readByte();
                NP.np.replics = in.readByte();
                NP.np.hints = in.readByte();
            }
            store.closeRecordStore();
        } catch (Throwable e) {
        }
        // Recomputed even after a failed read, from whatever savedMap holds by then.
        haveSaveGame = savedMap > 0;
    }
}
