/*
 * Turns appended characters into font cells, then draws every digit quad of the label in one
 * renderPrimitives call at the entity position, using Sprite's command. Gaps still move the pen on
 * by one glyph width. Centring shifts the start left by half of the full width, gaps included.
 */
package mascot;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * A line of digits drawn from a font texture of glyphW x glyphH cells, one quad per digit. The
 * digits 0-9 take the first ten cells of a font row; setText's row picks the row. Other
 * characters leave a gap. setText appends; reset empties the label.
 */
public final class TextLabel extends Entity {
    public Texture font;
    public boolean centred;
    public int glyphWidth;
    public int glyphHeight;
    public int maxChars;
    /**
     * Characters in use. setText stops at maxChars and drops the rest.
     */
    public int length;
    // Font cell of each character, -1 for a gap.
    public final int[] cells;
    /**
     * Sized for maxChars quads. draw packs only the visible glyphs, so only the first n quads are
     * valid.
     */
    public final int[] vertices;
    public final int[] textureCoords;

    public TextLabel(Scene scene, Texture font, boolean centred, int glyphWidth, int glyphHeight, int maxChars) {
        super(scene, 0, 0, 0);
        this.font = font;
        this.centred = centred;
        this.glyphWidth = glyphWidth;
        this.glyphHeight = glyphHeight;
        this.maxChars = maxChars;
        cells = new int[maxChars];
        vertices = new int[maxChars * 12];
        textureCoords = new int[maxChars * 8];
    }

    public void moveTo(int x, int y, int z) {
        setPosition(x, y, z);
    }

    public void reset() {
        length = 0;
    }

    public void setText(String text, int row) {
        int perRow = Sprite.TEXTURE_WIDTH / glyphWidth;
        for (int i = 0; i < text.length() && length < maxChars; i++) {
            char ch = text.charAt(i);
            // Example: glyphWidth 16 gives 16 cells per row, so '3' in row 2 is cell 35.
            cells[length++] = (ch >= '0' && ch <= '9') ? row * perRow + ch - '0' : -1;
        }
    }

    public void draw(Graphics3D g) {
        // Example: 5 characters 8 wide start at x -20, which centres the label on posX.
        int x = centred ? -(length * glyphWidth >> 1) : 0;
        int n = 0;
        int perRow = Sprite.TEXTURE_WIDTH / glyphWidth;
        for (int i = 0; i < length; i++, x += glyphWidth) {
            if (cells[i] < 0) {
                continue;
            }
            int u = (cells[i] % perRow) * glyphWidth;
            int v = (cells[i] / perRow) * glyphHeight;
            // Corners ground-left, top-left, top-right, ground-right, as in Sprite.
            corner(n * 4, x, 0, u, v + glyphHeight - 1);
            corner(n * 4 + 1, x, glyphHeight, u, v);
            corner(n * 4 + 2, x + glyphWidth, glyphHeight, u + glyphWidth - 1, v);
            corner(n * 4 + 3, x + glyphWidth, 0, u + glyphWidth - 1, v + glyphHeight - 1);
            n++;
        }
        // Nothing is rendered when the label is empty or holds only gaps.
        if (n == 0) {
            return;
        }
        g.renderPrimitives(font, 0, 0, Scene.place(posX, posY, posZ), Scene.effect, Sprite.COMMAND, n,
            vertices, Sprite.NONE, textureCoords, Sprite.NONE);
    }

    private void corner(int i, int x, int y, int u, int v) {
        // Unlike Sprite's corners, glyph corners are not rotated, so x and y are written as they
        // are.
        vertices[i * 3] = x;
        vertices[i * 3 + 1] = y;
        vertices[i * 3 + 2] = 0;
        textureCoords[i * 2] = u;
        textureCoords[i * 2 + 1] = v;
    }
}
