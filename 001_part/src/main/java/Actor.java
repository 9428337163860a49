/*
 * Defines what every map object shares. Each actor takes the world's screen graphics, may build
 * its sprite sheet from the main bank, and reports through getFlags which of its hooks the world
 * calls. The defaults here do nothing, so a subclass overrides only the hooks its flags enable.
 * release drops the graphics reference and frees the sheet.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every map object. getFlags picks the GameWorld lists an actor joins: 0x001 probe,
 * 0x002 probeOverlap, 0x004 tick, 0x008 drawFront, 0x010 probeAlt, 0x020 drawOver, 0x080 drawBack,
 * 0x200 clipMove. A hook whose bit is not set is never called.
 */
public abstract class Actor {
    // The canvas buffer that the draw hooks paint on.
    public Graphics graphics;
    // The actor's own sheet in the main bank, and the frame size of its first animation.
    public SpriteSheet sheet;
    public int w, h;

    public Actor() {
        // An actor without a sheet still paints on GameWorld.screenGraphics, so that field has to
        // be set before any actor is built.
        this.graphics = GameWorld.screenGraphics;
    }

    // An actor drawn from the main bank's sheet of the image and data records given.
    public Actor(int image, int data) {
        this();
        this.sheet = new SpriteSheet(GameMain.resources, image, data);
        // Only animation 0 sets the size. Subclasses use w and h as their touch and block box.
        this.w = this.sheet.width(0);
        this.h = this.sheet.height(0);
    }

    public abstract int getFlags();

    // Reads exactly this actor's record of the map file.
    public abstract void load(DataInputStream data);

    // Box x,y,w,h of the player moving in dir (1 R, 2 L, 4 D, 8 U); the first non-zero wins.
    public int probe(int x, int y, int w, int h, int dir) {
        // The default answer is 0, which under the first non-zero rule leaves the decision to
        // later actors.
        return 0;
    }

    // Results of all actors are ORed; 2 means the player is hurt.
    public int probeOverlap(int x, int y, int w, int h) {
        return 0;
    }

    public int probeAlt(int x, int y, int w, int h, int dir) {
        return 0;
    }

    public void tick() {
    }

    public void drawBack() {
    }

    public void drawFront() {
    }

    public void drawOver() {
    }

    // Returns move, or less when this actor blocks the box moving in dir.
    public int clipMove(int x, int y, int w, int h, int dir, int move) {
        // Returning move unchanged means the actor never shortens the mover's step.
        return move;
    }

    public void release() {
        this.graphics = null;
        if (this.sheet != null) {
            this.sheet.release();
            this.sheet = null;
        }
    }
}
