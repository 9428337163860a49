/**
 * Map object 38, an enemy that waits until the player comes within its range on its own level,
 * then runs at the player, 2 px per tick, stopped by tiles. It hurts on touch and can be beaten.
 */
public final class ChaserActor extends PatrolActor {
    public ChaserActor() {
        super(29, 28);
        points = 30;
    }

    void walk() {
        // dx is the distance from this actor's centre to Player.posX + 9. Its sign chooses the
        // direction.
        int dx = Player.posX + 9 - (x + w / 2);
        // The 49 px span starting at Player.posY must also overlap this actor vertically.
        boolean near = (dx < 0 ? -dx : dx) < range && Player.posY < y + h && y < Player.posY + 49;
        if (!near) {
            frame = 0;
            return;
        }
        dir = dx < 0 ? 1 : 2;
        // The actor's dir 2 (x grows) asks clipMovement for direction 1. The actor moves only the
        // step it returns.
        int step = GameWorld.clipMovement(x, y, w, h, dir == 2 ? 1 : 2, 2, false);
        x += dir == 2 ? step : -step;
    }
}
