/*
 * Patrolling enemy, plus the box helpers that the other map objects call. load reads its range
 * from the map record, tick steps the animation and calls walk, which subclasses replace, and
 * probe and probeOverlap answer the player's attack and touch boxes. The statics work on
 * Player.posX/posY and the player's fixed 18 x 49 box: overlap and meets test contact, carries
 * tests standing on top, block and carry handle solid moving boxes, and show draws relative to
 * GameWorld.cameraX/Y, culled to the 240 x 320 screen.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Map object 1, an enemy that walks to and fro over its range. It hurts the player on touch and
 * is beaten by the player's attack (probe). Crawler, chaser and shooter move in their own way
 * through walk(). The static helpers hold the box tests that all map objects share.
 */
public class PatrolActor extends Actor {
    // Box in world px, patrol range, direction (1 left, 2 right; direction - 1 is the sheet row).
    public int x, y, minX, maxX, range, dir = 2, frame, deadTimer;
    public boolean dead;
    public int points = 10;

    public PatrolActor() {
        this(25, 24);
    }

    PatrolActor(int image, int data) {
        super(image, data);
    }

    public int getFlags() {
        return 0x0F;
    }

    /**
     * Reads u16 x, u16 y (top-left) and u16 range, the distance walked rightwards from x.
     */
    public void load(DataInputStream data) {
        try {
            // A short record keeps the fields read so far; maxX is set only once the range has
            // been read.
            x = minX = data.readUnsignedShort();
            y = data.readUnsignedShort();
            range = data.readUnsignedShort();
            maxX = x + range;
        } catch (Exception e) {
        }
    }

    /**
     * The player's attack box: a touch beats the enemy, scores and floats the points.
     */
    public int probe(int px, int py, int pw, int ph, int d) {
        // A beaten enemy answers 0, so one attack scores it only once.
        if (dead || !overlap(x, y, w, h, px, py, pw, ph))
            return 0;
        dead = true;
        GameWorld.addScore(points, true);
        GameWorld.spawnDigitEffect(x, y - 16, points);
        GameWorld.playSound(1);
        return 1;
    }

    public int probeOverlap(int px, int py, int pw, int ph) {
        // Answers 0 without contact, otherwise hurt's 2.
        return !dead && overlap(x, y, w, h, px, py, pw, ph) ? hurt() : 0;
    }

    public void tick() {
        if (dead) {
            // Once dead, only deadTimer counts; drawFront stops drawing the enemy when it reaches
            // 10.
            deadTimer++;
            return;
        }
        frame = (frame + 1) % sheet.getSequenceLength(0);
        walk();
    }

    // One step between minX and maxX, turning at either end.
    void walk() {
        // The step comes before the test, so with minX 100 and range 50 the enemy walks right to x
        // 150, turns, and walks back to 100.
        x += dir == 2 ? 1 : -1;
        if (x >= maxX)
            dir = 1;
        else if (x <= minX)
            dir = 2;
    }

    // Animation 0 walks, animation 1 is shown for 10 ticks once beaten.
    public void drawFront() {
        if (deadTimer < 10)
            show(sheet, graphics, dead ? 1 : 0, dir - 1, dead ? 0 : frame, x, y);
    }

    static boolean overlap(int x, int y, int w, int h, int bx, int by, int bw, int bh) {
        // The tests are strict: boxes that only share an edge, such as x 0 w 10 against bx 10, do
        // not overlap.
        return x < bx + bw && bx < x + w && y < by + bh && by < y + h;
    }

    // The player's 18x49 box meets the box x,y,w,h.
    static boolean meets(int x, int y, int w, int h) {
        return overlap(x, y, w, h, Player.posX, Player.posY, 18, 49);
    }

    // The player stands on the top edge y of a box from x, w wide.
    static boolean carries(int x, int y, int w) {
        // Feet anywhere from y - 2 down to y count, so a player exactly on the top or 1 to 2 px
        // above it is carried.
        int feet = Player.posY + 49;
        return feet >= y - 2 && feet <= y && Player.posX < x + w && x < Player.posX + 18;
    }

    // Hurts the player as the boss does; 2 tells the player it was hit.
    static int hurt() {
        GameWorld.shakeTicks = 2;
        GameWorld.loseLife();
        return 2;
    }

    /**
     * Shortens a move of the box x,y,w,h in dir (1 R, 2 L, 4 D, 8 U) so it stops a pixel before
     * the solid box bx,by,bw,bh, as the tiles do. A box already inside is let go.
     */
    static int block(int bx, int by, int bw, int bh, int x, int y, int w, int h, int dir, int move) {
        int gap = move;
        // Only a mover whose rows (moving left or right) or columns (moving up or down) overlap
        // the box can be stopped by it.
        if (dir < 4 ? y < by + bh && by < y + h : x < bx + bw && bx < x + w) {
            if (dir == 1)
                gap = bx - (x + w) - 1;
            else if (dir == 2)
                gap = x - (bx + bw) - 1;
            else if (dir == 4)
                gap = by - (y + h) - 1;
            else
                gap = y - (by + bh) - 1;
        }
        // A negative gap means the box is behind or inside the mover, so the full move stands.
        // Example, moving right with x 0, w 18 and bx 30: gap is 11, so a move of 4 stays 4 and a
        // move of 20 becomes 11.
        return gap > -1 && gap < move ? gap : move;
    }

    // Moves the player dx,dy along with what carries or pushes it, stopped by tiles; returns the x part.
    static int carry(int dx, int dy) {
        // The horizontal step goes first, so the vertical step is clipped at the new x. The
        // returned dx is what was really moved; callers compare it with the dx they asked for to
        // find a wall.
        if (dx != 0)
            dx = (dx > 0 ? 1 : -1) * GameWorld.clipMovement(Player.posX, Player.posY, 18, 49, dx > 0 ? 1 : 2, dx > 0 ? dx : -dx, false);
        Player.posX += dx;
        if (dy != 0)
            Player.posY += (dy > 0 ? 1 : -1) * GameWorld.clipMovement(Player.posX, Player.posY, 18, 49, dy > 0 ? 4 : 8, dy > 0 ? dy : -dy, false);
        return dx;
    }

    // Draws a frame at world x,y when it is in view.
    static void show(SpriteSheet s, Graphics g, int anim, int row, int frame, int x, int y) {
        x -= GameWorld.cameraX;
        y -= GameWorld.cameraY;
        // Culls against the 240 x 320 screen, using the animation's frame size so partly visible
        // frames are still drawn.
        if (x < 240 && y < 320 && x + s.width(anim) > 0 && y + s.height(anim) > 0)
            s.draw(g, anim, row, frame, x, y);
    }
}
