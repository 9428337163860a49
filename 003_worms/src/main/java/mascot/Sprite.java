/*
 * Draws each sprite as one colour-keyed textured quad. build turns the four corners about the
 * pivot by the rotation, adding the ground's slope when followsGround is set. It then picks the
 * texture cell and flips u when mirrored. draw rebuilds the quad and renders it at the entity
 * position.
 */
package mascot;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;

import worms.Terrain;

/**
 * One textured quad showing a cell of a texture grid, turned about its pivot. The pivot is in
 * sprite units from the top-left corner. Rotation counts 3960 to the turn (degrees * 11),
 * counter-clockwise, and may be given unwrapped.
 */
public class Sprite extends Entity {
    // Every texture of the game is 256 texels wide.
    public static final int TEXTURE_WIDTH = 256;
    /**
     * Quads with texture coordinates and colour-key transparency. TextLabel draws with this same
     * command.
     */
    static final int COMMAND = Graphics3D.PRIMITVE_QUADS | Graphics3D.PDATA_TEXURE_COORD | Graphics3D.PATTR_COLORKEY;
    /**
     * Non-null array passed for normals and colors, which the command's flags do not ask for.
     */
    static final int[] NONE = new int[1];

    public Texture texture;
    public int spriteWidth;
    public int spriteHeight;
    public int pivotX;
    public int pivotY;
    /**
     * Also used by build to sample the ground on either side of posX.
     */
    public int halfWidth;
    public int halfHeight;

    public int cellWidth;
    public int cellHeight;
    public int textureWidth = TEXTURE_WIDTH;
    public int frameU;
    public int frameV;
    public boolean mirrored;

    public int rotation;
    // While set, the sprite tilts with the ground under it.
    public boolean followsGround;
    // enabled: the sprite is in use; shown: it is visible. draw needs both.
    public boolean enabled = true;
    public boolean shown = true;

    public final int[] vertices = new int[12];
    public final int[] textureCoords = new int[8];

    public Sprite(Scene scene, Texture texture, int width, int height, int x, int y, int z,
            int texX, int texY, int texWidth, int texHeight, boolean mirrored,
            int pivotX, int pivotY, boolean followsGround) {
        super(scene, x, y, z);
        this.texture = texture;
        setSize(width, height, pivotX, pivotY);
        cellWidth = texWidth;
        cellHeight = texHeight;
        frameU = texX;
        frameV = texY;
        this.mirrored = mirrored;
        this.followsGround = followsGround;
    }

    public void setSize(int width, int height, int pivotX, int pivotY) {
        spriteWidth = width;
        spriteHeight = height;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        halfWidth = width >> 1;
        halfHeight = height >> 1;
    }

    // Sets the texture and its grid of cells, numbered row by row.
    public void setTexture(Texture texture, int cellWidth, int cellHeight, int textureWidth) {
        this.texture = texture;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.textureWidth = textureWidth;
    }

    public void setFrame(int cell, boolean mirrored) {
        // Example: 32-texel cells across 256 texels give 8 per row, so cell 10 sits at u 64, v
        // cellHeight.
        int perRow = textureWidth / cellWidth;
        frameU = (cell % perRow) * cellWidth;
        frameV = (cell / perRow) * cellHeight;
        this.mirrored = mirrored;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    // Stands the sprite on the ground at x.
    public void snapToGround(int x) {
        posX = x;
        posY = Terrain.surfaceY(x);
    }

    // Fills vertices and textureCoords for the current frame, mirroring and rotation.
    public void build() {
        // Any rotation is folded into 0..3959 before it is scaled, so -110 becomes 3850.
        int turn = rotation % 3960;
        if (turn < 0) {
            turn += 3960;
        }
        // Micro3D counts 4096 to the turn.
        turn = turn * 4096 / 3960;
        // Example: 990, a quarter turn, becomes 1024, where cos is 0 and sin is 4096.
        int c = Util3D.cos(turn);
        int s = Util3D.sin(turn);
        if (followsGround) {
            // The slope is measured across the sprite's width: the run is 2 * halfWidth and the
            // rise is the ground height difference at the two edges.
            int gx = halfWidth << 1;
            int gy = Terrain.surfaceY(posX + halfWidth) - Terrain.surfaceY(posX - halfWidth);
            int len = (int) Math.sqrt(gx * gx + gy * gy);
            if (len > 0) {
                // The slope's direction as a 4096-scaled cosine and sine, added to the rotation by
                // the angle-sum formulas.
                int gc = (gx << 12) / len;
                int gs = (gy << 12) / len;
                int t = c * gc - s * gs >> 12;
                s = s * gc + c * gs >> 12;
                c = t;
            }
        }
        // Corner offsets from the pivot, with y up. The top is pivotY above the pivot and the
        // bottom is spriteHeight below the top.
        int left = -pivotX;
        int right = spriteWidth - pivotX;
        int top = pivotY;
        int bottom = pivotY - spriteHeight;
        // Corner order as in the game's meshes: ground-left, top-left, top-right, ground-right.
        corner(0, left, bottom, c, s);
        corner(1, left, top, c, s);
        corner(2, right, top, c, s);
        corner(3, right, bottom, c, s);

        int u0 = frameU;
        // Last texel of the cell, inclusive. Swapping u0 and u1 flips the image left to right.
        int u1 = frameU + cellWidth - 1;
        if (mirrored) {
            u0 = u1;
            u1 = frameU;
        }
        int v0 = frameV;
        int v1 = frameV + cellHeight - 1;
        textureCoords[0] = u0;
        textureCoords[1] = v1;
        textureCoords[2] = u0;
        textureCoords[3] = v0;
        textureCoords[4] = u1;
        textureCoords[5] = v0;
        textureCoords[6] = u1;
        textureCoords[7] = v1;
    }

    private void corner(int i, int x, int y, int c, int s) {
        // 2D rotation with 4096-scaled cos and sin; >> 12 brings the result back to sprite units.
        vertices[i * 3] = x * c - y * s >> 12;
        vertices[i * 3 + 1] = x * s + y * c >> 12;
        vertices[i * 3 + 2] = 0;
    }

    public void draw(Graphics3D g) {
        if (!enabled || !shown) {
            return;
        }
        // Rebuilding on every draw picks up any change to frame, rotation or the ground beneath.
        build();
        g.renderPrimitives(texture, 0, 0, Scene.place(posX, posY, posZ), Scene.effect, COMMAND, 1,
            vertices, NONE, textureCoords, NONE);
    }
}
