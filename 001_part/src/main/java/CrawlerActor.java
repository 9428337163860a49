/**
 * Map object 28, a slow enemy that crawls along the ground and turns round at walls and ledges
 * (the tiles decide, not a range). It moves every other tick, hurts on touch and can be beaten.
 */
public final class CrawlerActor extends PatrolActor {
    public int ticks;

    public CrawlerActor() {
        super(27, 26);
        points = 20;
    }

    void walk() {
        // The count is raised first and odd counts return, so the crawler moves only on ticks 2,
        // 4, 6 and so on.
        if ((++ticks & 1) != 0)
            return;
        int d = dir == 2 ? 1 : 2;
        // The leading edge needs a tile under it, and nothing in front.
        int front = dir == 2 ? x + w + 1 : x - 1;
        // A zero-width box just past the leading edge tries to fall 2 px. A step shorter than 2
        // means something stops it, so there is ground.
        boolean ground = GameWorld.clipMovement(front, y, 0, h, 4, 2, false) < 2;
        // At a ledge or a wall, 3 - dir swaps 1 and 2, and that tick is spent turning without
        // moving.
        if (!ground || GameWorld.clipMovement(x, y, w, h, d, 1, false) == 0)
            dir = 3 - dir;
        else
            x += dir == 2 ? 1 : -1;
    }
}
