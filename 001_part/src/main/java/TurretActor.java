/**
 * Map object 31, an armoured gun fixed in place: it cannot be beaten, turns its barrel to the
 * player in eight directions (GameWorld.dirDX/dirDY, 0 up, clockwise; the index is the sheet row)
 * and fires shots that way, 3 px per step along each axis.
 */
public final class TurretActor extends ShooterActor {
    public int aimDir;

    public TurretActor() {
        super(33, 32);
    }

    public int getFlags() {
        return 0x0E;
    }

    void walk() {
        // aim runs every tick, so the barrel follows the player even when not firing; super.walk
        // calls aim again when it fires.
        aim(Player.posX + 9 - (x + w / 2));
        super.walk();
    }

    void aim(int dx) {
        int dy = Player.posY + 24 - (y + h / 2);
        // best starts far below any dot product, so index 0 is always taken first; ties keep the
        // lower index because only a larger dot wins.
        int best = -1 << 30;
        for (int i = 0; i < 8; i++) {
            int dot = GameWorld.dirDX[i] * dx + GameWorld.dirDY[i] * dy;
            if (dot > best) {
                best = dot;
                aimDir = i;
            }
        }
        // A diagonal shot moves 3 px on both axes.
        shotDX = GameWorld.dirDX[aimDir] * 3;
        shotDY = GameWorld.dirDY[aimDir] * 3;
    }

    public void drawFront() {
        // Drawn without PatrolActor's beaten animation: row aimDir, frame 0.
        show(sheet, graphics, 0, aimDir, 0, x, y);
        if (shotLife > -1)
            show(sheet, graphics, 2, 0, shotLife & 1, shotX, shotY);
    }
}
