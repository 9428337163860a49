/*
 * Holds the scene and the integer world position shared by meshes, sprites and labels. Each passes
 * posX, posY and posZ to Scene.place when it draws.
 */
package mascot;

// Anything placed in the scene. World y grows upward; negative z is nearer the viewer.
public class Entity {
    public int posX;
    public int posY;
    public int posZ;
    public Scene scene;

    public Entity(Scene scene, int x, int y, int z) {
        this.scene = scene;
        posX = x;
        posY = y;
        posZ = z;
    }

    public void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
    }
}
