/**
 * Map object 15, a bounce pad. Each bounce in a row launches the player 3 px per tick faster,
 * from 9 up to 21; a bounce after more than 40 ticks off the pad starts again from 9.
 */
public final class BounceActor extends SpringActor {
    public int power, lastTick, ticks;

    public BounceActor() {
        super(67, 66);
    }

    public void tick() {
        super.tick();
        ticks++;
    }

    int launch() {
        // Bounces at ticks 0, 10 and 20 give 9, 12 and 15. A bounce at tick 61 starts again at 9.
        // Before the first bounce power is 0, which also gives 9.
        power = ticks - lastTick > 40 || power == 0 ? 9 : Math.min(power + 3, 21);
        lastTick = ticks;
        return power;
    }
}
