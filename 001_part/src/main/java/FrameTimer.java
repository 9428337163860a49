/**
 * Paces a loop at a number of frames per second. When a frame overruns, the next one skips its
 * drawing (updates still run), but never more than three in a row.
 */
public final class FrameTimer {
    /** Time the current frame started, in ms. Callers reset it after blocking screens. */
    public long frameStart;
    public int period;
    public int late;

    public FrameTimer(int fps) {
        // Integer division: 30 fps gives a period of 33 ms.
        this.period = 1000 / fps;
        this.frameStart = System.currentTimeMillis();
    }

    public final void startFrame() {
        this.frameStart = System.currentTimeMillis();
    }

    public final boolean isDrawFrame() {
        // late counts overruns in a row. Values 1 to 3 skip drawing and 4 draws, so at most three
        // frames in a row go undrawn.
        return this.late == 0 || this.late > 3;
    }

    /** Sleeps for the rest of the frame. */
    public final void endFrame() {
        long rest = this.period - (System.currentTimeMillis() - this.frameStart);
        if (rest > 0) {
            this.late = 0;
            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
        } else {
            // After 4 the count wraps to 0. Under steady overrun, late runs 1, 2, 3, 4, 0, so two
            // frames in five are drawn.
            this.late = this.late > 3 ? 0 : this.late + 1;
            Thread.yield();
        }
    }
}
