/*
 * Holds one mutable integer point; the constructor just copies its three coordinates.
 */
package mascot;

// A corner of a mesh, in model units.
public final class Vertex {
    public int x;
    public int y;
    public int z;

    public Vertex(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
