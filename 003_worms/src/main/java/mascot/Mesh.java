/*
 * Draws a batch of primitives that the owner builds, at the entity's position, with a single
 * renderPrimitives call. It uses its own Effect3D or else the scene's shared one. The owner fills
 * vertices, textureCoords and polygonCount. draw skips Micro3D while polygonCount is below 1.
 */
package mascot;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * A set of primitives drawn with one Micro3D command. The owner fills the arrays: vertices holds
 * 3 ints per corner relative to posX/posY/posZ, textureCoords 2 texels per corner, 4 corners per
 * quad. normals and colors are only passed on, since Micro3D takes no null arrays.
 */
public class Mesh extends Entity {
    public Texture texture;
    /**
     * Micro3D command bits, passed to renderPrimitives unchanged.
     */
    public int renderCommand;
    public int[] vertices;
    public int[] normals;
    public int[] textureCoords;
    public int[] colors;
    /**
     * Number of primitives drawn. At 0, draw returns without calling Micro3D.
     */
    public int polygonCount;

    /**
     * Grid size kept for the owner to rebuild texture coordinates from. draw never reads these.
     */
    public int textureWidth;
    public int tileWidth;
    public int tileHeight;

    // No mesh of the game animates; the field stays for meshes that carry their own animation.
    public Object animation;
    // When null, the scene's shared effect is used.
    public Effect3D effect;

    public Mesh(Scene scene, Texture texture, int renderCommand, int x, int y, int z) {
        super(scene, x, y, z);
        this.texture = texture;
        this.renderCommand = renderCommand;
    }

    // Swaps the texture and its tile grid. The texture coordinates are the owner's to rebuild.
    public void setTexture(Texture texture, int tileWidth, int tileHeight, int textureWidth) {
        this.texture = texture;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.textureWidth = textureWidth;
    }

    public void draw(Graphics3D g) {
        if (polygonCount < 1) {
            return;
        }
        g.renderPrimitives(texture, 0, 0, Scene.place(posX, posY, posZ),
            effect != null ? effect : Scene.effect, renderCommand, polygonCount,
            vertices, normals, textureCoords, colors);
    }
}
