/*
 * Full-screen canvas that owns a fixed 240x320 off-screen image. Game code draws into graphics,
 * and paint only copies that image to the display, so flushFrame shows a finished frame before the
 * caller goes on. Key presses become the keyBits mask plus a set of held flags, which polling
 * loops such as waitForKey read; any key release clears all of them at once. showNotify and
 * hideNotify toggle paused, and callers poll it to stall while the canvas is hidden.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends FullCanvas {
    public Image buffer;
    // Bit della maschera dei tasti premuti
    public static int BIT_LEFT = 4;
    public static int BIT_RIGHT = 32;
    public static int BIT_UP = 2;
    public static int BIT_DOWN = 64;
    public static int BIT_FIRE = 256;
    public boolean paused = false;
    public Graphics graphics;
    /**
     * Each press sets only the flag for the key just pressed, because keyPressed assigns every one
     * of these flags from a comparison with the new key code.
     */
    public boolean starHeld, leftSoftHeld, rightSoftHeld, clearHeld, hashHeld, key1Held, key3Held;
    public int keyBits = 0;
    public int lastKeyCode = 0;
    // Campo separato per la generazione di numeri casuali
    public Random random;

    /**
     * Raw key codes compared with the integer passed to keyPressed; they are public non-final
     * fields, so they can be changed at run time.
     */
    public int softLeftKey = -6;
    public int softRightKey = -7;
    public int clearKey = -8;
    public int hashKey = KEY_POUND;

    public int leftKey = -3;   public int rightKey = -4;
    public int upKey = -1;     public int downKey = -2;
    public int fireKey = -5;

    public GameCanvas2() {
        // The fixed size matches getWidth and getHeight, which report 240x320 whatever the real
        // display size.
        this.buffer = Image.createImage(240, 320);
        this.graphics = this.buffer.getGraphics();
        // Inizializza il generatore di numeri casuali con timestamp corrente
        this.random = new Random(System.currentTimeMillis());
    }

    public final void refresh() {
        repaint();
        this.graphics.setClip(0, 0, 240, 320);
        repaint();
    }

    public final int getKeyBits() {
        return this.keyBits;
    }

    public void keyPressed(int property) {
        this.lastKeyCode = property;
        this.starHeld = property == KEY_STAR;
        this.leftSoftHeld = property == this.softLeftKey; // KEY_SOFT_LEFT
        this.rightSoftHeld = property == this.softRightKey; // KEY_SOFT_RIGHT
        this.clearHeld = property == this.clearKey;
        this.hashHeld = property == this.hashKey; // KEY_POUND
        this.key1Held = property == KEY_NUM1;
        this.key3Held = property == KEY_NUM3;

        try {
            if (property == this.leftKey) {
                this.keyBits |= BIT_LEFT;
            }
            if (property == this.rightKey) {
                this.keyBits |= BIT_RIGHT;
            }
            if (property == this.upKey) {
                this.keyBits |= BIT_UP;
            }
            if (property == this.downKey) {
                this.keyBits |= BIT_DOWN;
            }
            if (property == this.fireKey) {
                this.keyBits |= BIT_FIRE;
            }
        } catch (Exception e) {
        }
        // Number keys 4, 6, 2, 8 and 5 set the same bits as the direction and fire keys, so either
        // layout drives the game.
        if (property == KEY_NUM4) {
            this.keyBits |= BIT_LEFT;  // Sinistra
        }
        if (property == KEY_NUM6) {
            this.keyBits |= BIT_RIGHT;  // Destra
        }
        if (property == KEY_NUM2) {
            this.keyBits |= BIT_UP;  // Su
        }
        if (property == KEY_NUM8) {
            this.keyBits |= BIT_DOWN;  // Giù
        }
        if (property == KEY_NUM5) {
            this.keyBits |= BIT_FIRE;  // Fuoco (NUM5)
        }
    }

    public void keyReleased(int property) {
        // Releasing any key clears every flag and the whole mask, so with two keys down, lifting
        // one also drops the other until it is pressed again.
        this.starHeld = false;
        this.leftSoftHeld = false;
        this.rightSoftHeld = false;
        this.clearHeld = false;
        this.hashHeld = false;
        this.key1Held = false;
        this.key3Held = false;
        this.keyBits = 0;
    }

    public int getWidth() {
        return 240;
    }

    public int getHeight() {
        return 320;
    }

    public void showNotify() {
        paused = false;
    }

    public void hideNotify() {
        paused = true;
    }

    /**
     * Only copies the off-screen buffer; all drawing has already happened through the graphics
     * field.
     */
    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.buffer, 0, 0, 0);
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the buffer is on screen before
     * the caller draws the next frame into it.
     */
    public final void flushFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * Polls every 10 ms. With wait true it returns once a key is down; with false it returns once
     * all keys are up. Soft keys, clear and hash count as pressed although they set no bits.
     */
    public final void waitForKey(boolean wait) {
        int keyBits = 0;
        boolean shouldContinue = false;
        while (!shouldContinue) {
            keyBits = getKeyBits();
            if (this.leftSoftHeld || this.rightSoftHeld || this.clearHeld || this.hashHeld) {
                keyBits = 1;
            }
            try {
                Thread.sleep(10L);
            } catch (Throwable t) {
            }
            // The 10 ms sleep comes before the check, so even an immediate match costs one poll.
            shouldContinue = wait && keyBits != 0;
            if (!wait && keyBits == 0) {
                shouldContinue = true;
            }
        }
    }

    public static void pause() {
        try {
            Thread.sleep(10L);
        } catch (Throwable t) {
        }
    }

    /**
     * Any failure yields a 1x1 image instead of an exception, so callers can read a width and
     * height from the result.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Throwable e) {
            image = Image.createImage(1, 1);
        }
        System.gc();
        return image;
    }

    /**
     * The result lies in 0 to |range| - 1, and is 0 when range is 0; for example a nextInt of -17
     * with range 5 gives -17 % 5 = -2, returned as 2.
     */
    public final int nextRandom(int range) {
        int random = 0;
        if (range != 0) {
            random = this.random.nextInt() % range;
        }
        if (random < 0) {
            return -random;
        }
        return random;
    }
}
