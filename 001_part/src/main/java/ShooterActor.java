/**
 * Map object 27, an enemy that stands facing the player and, when the player is within its range,
 * fires a shot every 45 ticks. The shot flies until a tile stops it; shot and shooter hurt on
 * touch. The shooter itself can be beaten. Animation 2 of its sheet is the shot.
 */
public class ShooterActor extends PatrolActor {
    // Shot position, speed per tick and remaining life (-1 when no shot flies).
    public int shotX, shotY, shotDX, shotDY, shotLife = -1, reload;

    public ShooterActor() {
        this(31, 30);
    }

    ShooterActor(int image, int data) {
        super(image, data);
        // Beating a shooter scores 20 instead of PatrolActor's 10.
        points = 20;
    }

    void walk() {
        // A shooter never moves: walk only turns it and fires. dx runs from its centre to the
        // player's centre column.
        int dx = Player.posX + 9 - (x + w / 2);
        dir = dx < 0 ? 1 : 2;
        // reload keeps counting while a shot flies, so the next shot leaves as soon as the old one
        // ends, if the player is within range.
        if (++reload >= 45 && shotLife < 0 && (dx < 0 ? -dx : dx) < range) {
            reload = 0;
            aim(dx);
            // The shot starts centred on the shooter.
            shotX = x + (w - sheet.width(2)) / 2;
            shotY = y + (h - sheet.height(2)) / 2;
            // Counted down to -1: up to 61 steps, 244 px at 4 px per step.
            shotLife = 60;
            GameWorld.playSound(3);
        }
    }

    // Flies level, 4 px per tick, the way the shooter faces.
    void aim(int dx) {
        shotDX = dx < 0 ? -4 : 4;
        shotDY = 0;
    }

    public void tick() {
        // A beaten shooter stops in PatrolActor.tick before walk, but a shot already flying keeps
        // going.
        super.tick();
        if (shotLife > -1) {
            int sw = sheet.width(2), sh = sheet.height(2);
            int mx = shotDX < 0 ? -shotDX : shotDX, my = shotDY < 0 ? -shotDY : shotDY;
            // Both axes are clipped from the same start point; a shortened step on either axis
            // ends the shot.
            int cx = GameWorld.clipMovement(shotX, shotY, sw, sh, shotDX < 0 ? 2 : 1, mx, false);
            int cy = GameWorld.clipMovement(shotX, shotY, sw, sh, shotDY < 0 ? 8 : 4, my, false);
            shotX += shotDX < 0 ? -cx : cx;
            shotY += shotDY < 0 ? -cy : cy;
            shotLife = cx < mx || cy < my ? -1 : shotLife - 1;
        }
    }

    public int probeOverlap(int px, int py, int pw, int ph) {
        // The shot is tested first and disappears on a hit, so one touch of it costs one hurt.
        if (shotLife > -1 && overlap(shotX, shotY, sheet.width(2), sheet.height(2), px, py, pw, ph)) {
            shotLife = -1;
            return hurt();
        }
        return super.probeOverlap(px, py, pw, ph);
    }

    public void drawFront() {
        super.drawFront();
        if (shotLife > -1)
            show(sheet, graphics, 2, 0, shotLife & 1, shotX, shotY);
    }
}
