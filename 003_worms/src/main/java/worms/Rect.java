/*
 * An integer segment that finds where it crosses another and keeps the normal and squared length a
 * bounce needs. Only set derives nx, ny and norm, so code that writes x to dy directly must call
 * set again. intersect returns its one shared point array, which the next call on the same Rect
 * overwrites.
 */
package worms;

/**
 * A segment from (x, y) to (x + dx, y + dy) with a normal (nx, ny) = (-dy, dx) and its squared
 * length norm, the divisor of WormShot.bounceOff.
 */
public final class Rect {
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int nx;
    public int ny;
    public int norm;
    // The last crossing point found by intersect.
    public final int[] point = new int[2];

    public Rect(int x, int y, int dx, int dy) {
        set(x, y, dx, dy);
    }

    public final void set(int x, int y, int dx, int dy) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        nx = -dy;
        ny = dx;
        norm = nx * nx + ny * ny;
    }

    // Returns the point where the two segments cross, or null. A segment of no length crosses
    // nothing, so bounceOff never divides by a zero norm.
    public final int[] intersect(Rect other) {
        if (norm == 0 || other.norm == 0) {
            return null;
        }
        // Cross product of the two directions, zero when they are parallel or on one line.
        long den = (long) dx * other.dy - (long) dy * other.dx;
        if (den == 0) {
            return null;
        }
        long ex = other.x - x;
        long ey = other.y - y;
        // t/den is how far along this segment the crossing lies, u/den how far along other.
        // Example: (64, 10, 0, -20) against (0, 0, 128, 0) gives den 2560, t 1280, u 1280, so the
        // point is (64, 10 - 20 * 1280 / 2560) = (64, 0).
        long t = ex * other.dy - ey * other.dx;
        long u = ex * dy - ey * dx;
        // A positive den lets the range test read as 0 <= t, u <= den, so touching at an end
        // counts as a crossing.
        if (den < 0) {
            den = -den;
            t = -t;
            u = -u;
        }
        if (t < 0 || t > den || u < 0 || u > den) {
            return null;
        }
        point[0] = x + (int) (dx * t / den);
        point[1] = y + (int) (dy * t / den);
        return point;
    }
}
