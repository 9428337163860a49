/*
 * Holds and draws one timed 2D overlay anchored at a world point, projected to the screen through
 * Scene on every step. The factories fix each kind's lifetime, and draw advances the age, so
 * Effects must call draw exactly once per tick for the timing to hold. A label follows its
 * building through Game.buildings on every step instead of keeping a fixed point.
 */
package worms;

import javax.microedition.lcdui.Graphics;

import mascot.Scene;

// One short-lived 2D effect over the 3D scene, at a world point (y up).
public final class Effect {
    /**
     * Kind values switched on in draw; any value outside 0..3 falls to the default branch and is
     * drawn as a SPARK cross.
     */
    public static final int TRAIL = 0;
    public static final int SPLASH = 1;
    public static final int LABEL = 2;
    public static final int BLAST = 3;
    public static final int SPARK = 4;

    public int kind;
    public int x;
    public int y;
    /**
     * Steps to show; age counts up from 0, so an effect with life 6 is drawn on six calls and
     * dropped on the seventh.
     */
    public int life;
    public int age;
    /**
     * Only read for LABEL, as an index into Game.buildings.
     */
    public int buildingIndex;
    public String text;

    public Effect(int kind, int x, int y, int life) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.life = life;
    }

    // Smoke left behind the steered missile.
    public static Effect createTrail(WormShot shot) {
        return new Effect(TRAIL, shot.posX, shot.posY, 6);
    }

    // A ring where the steered missile hit the ground.
    public static Effect createSplash(int x, int y) {
        return new Effect(SPLASH, x, y, 10);
    }

    // The new health rising over building number index.
    public static Effect damageLabel(int index, int health) {
        Effect e = new Effect(LABEL, 0, 0, 20);
        e.buildingIndex = index;
        e.text = Integer.toString(health);
        return e;
    }

    // Draws one step; false once the effect is over.
    public boolean draw(Graphics g) {
        // Age is bumped before the test, so the first call draws with age 1 and the call after age
        // reaches life returns false without drawing.
        if (++age > life) {
            return false;
        }
        int px = x;
        int py = y;
        if (kind == LABEL) {
            Building b = Game.buildings[buildingIndex];
            px = b.posX + (b.width >> 1);
            // Recomputed each step so the label follows its building and climbs 4 units a step
            // from 20 above the roof: age 5 puts it 40 above.
            py = b.posY + b.height + 20 + age * 4;
        }
        int sx = Scene.screenX(px);
        int sy = Scene.screenY(py);
        int r;
        switch (kind) {
            case TRAIL:
                // Shrinks as it ages: with life 6 the radius goes 2, 2, 1, 1, 0, 0.
                r = (life - age) >> 1;
                g.setColor(0xA0A0A0);
                g.fillArc(sx - r, sy - r, r << 1, r << 1, 0, 360);
                break;
            case SPLASH:
                r = age * 3;
                g.setColor(0x80C0FF);
                // An ellipse twice as wide as high, so the ring lies flat; r grows 3 a step, to 30
                // by age 10.
                g.drawArc(sx - r, sy - (r >> 1), r << 1, r, 0, 360);
                break;
            case LABEL:
                g.setColor(0xFFFF00);
                g.drawString(text, sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case BLAST:
                r = age * 4;
                // Bright for the first half of the life, dark after: with life 8, ages 1 to 3 are
                // bright.
                g.setColor(age < (life >> 1) ? 0xFFC020 : 0xC04000);
                g.fillArc(sx - r, sy - r, r << 1, r << 1, 0, 360);
                break;
            default:
                r = age * 2;
                g.setColor(0xFFFFFF);
                g.drawLine(sx - r, sy, sx + r, sy);
                g.drawLine(sx, sy - r, sx, sy + r);
        }
        return true;
    }
}
