/*
 * Keeps the camera as static state shared by every entity. The constructor sets the screen size
 * and a y-flipping transform. update moves the camera once per tick, either following a sprite or
 * stepping a pan. place, screenX and screenY then map world points through the current camera and
 * scale. markRegion grows a screen-space dirty rectangle until clearDirty empties it.
 */
package mascot;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;

/**
 * The camera over the world, seen from the front with a parallel projection. World y grows
 * upward, screen y downward. The game creates one Scene with the screen size and calls update()
 * once per tick, before drawing.
 */
public final class Scene {
    public static int screenWidth;
    public static int screenHeight;
    // Pixels per world unit, 4096 = 1.0.
    public static int scale = 2048;

    // The world point at the screen centre, and where resetFocus takes it back to.
    public static int cameraX;
    public static int cameraY;
    public static int homeX;
    public static int homeY;

    // The visible world x range.
    public static int viewLeft;
    public static int viewRight;

    // Screen rectangle marked as changed; empty while dirtyRight < dirtyLeft.
    public static int dirtyLeft;
    public static int dirtyTop;
    public static int dirtyRight = -1;
    public static int dirtyBottom = -1;

    public static final FigureLayout layout = new FigureLayout();
    public static final Effect3D effect = new Effect3D();
    public static final AffineTrans trans = new AffineTrans();

    /**
     * In update a followed sprite takes priority over any pan; follow also zeroes the pan.
     */
    static Sprite target;
    static boolean centred;
    static boolean smooth;
    static int focusX;
    static int focusY;
    /**
     * Ticks left in a pan. Each update moves 1/focusSteps of the remaining distance.
     */
    static int focusSteps;

    public Scene(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        trans.setIdentity();
        // Flips y, so the world's up is the screen's up.
        trans.m11 = -4096;
        layout.setAffineTrans(trans);
        layout.setCenter(width >> 1, height >> 1);
        update();
    }

    // Tracks a moving sprite. centred keeps it at the screen centre; otherwise the camera moves
    // only once it leaves the middle half. smooth covers a quarter of the way per tick.
    public static void follow(Sprite sprite, boolean keepCentred, boolean glide) {
        target = sprite;
        centred = keepCentred;
        smooth = glide;
        focusSteps = 0;
    }

    // Pans to (x, y). The pan ends after steps/mode ticks, so with mode 2 the camera waits at the
    // point for the second half. release stops following a sprite.
    public static void focusOn(int x, int y, int steps, int mode, boolean release) {
        if (release) {
            target = null;
        }
        focusX = x;
        focusY = y;
        // Example: steps 10 with mode 2 gives focusSteps 5, so the pan ends after 5 ticks.
        focusSteps = mode > 0 ? steps / mode : steps;
        if (focusSteps < 1) {
            focusSteps = 1;
        }
    }

    // Back to the home view, over 10 ticks when glide is set, else at the next tick.
    public static void resetFocus(boolean glide) {
        focusOn(homeX, homeY, glide ? 10 : 1, 1, true);
    }

    // One camera step; keeps viewLeft and viewRight current.
    public static void update() {
        if (target != null) {
            int dx = target.posX - cameraX;
            int dy = target.posY - cameraY;
            if (!centred) {
                // Half the dead zone in world units, a quarter of the screen. Example: 240 px wide
                // at scale 2048 is 480 units, and 240 << 10 / 2048 gives 120.
                int mx = (screenWidth << 10) / scale;
                int my = (screenHeight << 10) / scale;
                // Only the distance beyond the dead zone moves the camera, so the sprite rests on
                // the zone's edge.
                dx = dx > mx ? dx - mx : (dx < -mx ? dx + mx : 0);
                dy = dy > my ? dy - my : (dy < -my ? dy + my : 0);
            }
            if (smooth) {
                // Integer division drops the remainder, so a smooth follow can stop up to 3 units
                // short.
                dx /= 4;
                dy /= 4;
            }
            cameraX += dx;
            cameraY += dy;
        } else if (focusSteps > 0) {
            // Dividing by the ticks left lands exactly on the focus in the last tick, where
            // focusSteps is 1.
            cameraX += (focusX - cameraX) / focusSteps;
            cameraY += (focusY - cameraY) / focusSteps;
            focusSteps--;
        }
        int half = (screenWidth << 11) / scale;
        viewLeft = cameraX - half;
        viewRight = cameraX + half;
    }

    // Places the next primitives at a world position; returns the layout to render with.
    public static FigureLayout place(int x, int y, int z) {
        trans.m03 = x - cameraX;
        // The offset is given in screen direction with y down, so a point above the camera gets a
        // negative value.
        trans.m13 = cameraY - y;
        trans.m23 = z;
        layout.setScale(scale, scale);
        return layout;
    }

    public static int screenX(int x) {
        // Example: at scale 2048 a point 100 units right of the camera lands 50 px right of the
        // centre.
        return (screenWidth >> 1) + ((x - cameraX) * scale >> 12);
    }

    public static int screenY(int y) {
        return (screenHeight >> 1) - ((y - cameraY) * scale >> 12);
    }

    // Marks a world rectangle (y up: top > bottom) as changed on screen.
    public static void markRegion(int left, int top, int right, int bottom) {
        int l = screenX(left);
        int t = screenY(top);
        int r = screenX(right) + 1;
        int b = screenY(bottom) + 1;
        // An empty rectangle takes the new one as it is; otherwise the union grows to cover both.
        if (dirtyRight < dirtyLeft) {
            dirtyLeft = l;
            dirtyTop = t;
            dirtyRight = r;
            dirtyBottom = b;
            return;
        }
        dirtyLeft = Math.min(dirtyLeft, l);
        dirtyTop = Math.min(dirtyTop, t);
        dirtyRight = Math.max(dirtyRight, r);
        dirtyBottom = Math.max(dirtyBottom, b);
    }

    public static void clearDirty() {
        // Only left and right are reset, because emptiness is judged by dirtyRight < dirtyLeft
        // alone.
        dirtyLeft = 0;
        dirtyRight = -1;
    }
}
