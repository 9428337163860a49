/*
 * Draws ASCII text from a one-row glyph strip. loadFont measures the cells, wrap splits text into
 * byte lines that fit a width, and drawString and drawLines place lines through drawChars.
 * drawChars anchors a line and clips each glyph to its cell and to a vertical band. The Graphics
 * is static and must be set through setGraphics before any drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: res/<name>.png holds the glyphs of characters 32-126 side by side in cells of
 * equal width; the image height is the line height. All text goes to the Graphics given to
 * setGraphics. Every glyph sets its own clip and the full screen clip is left behind.
 */
public final class TextRenderer {

    public static Graphics graphics;
    public Image font;
    public int charWidth;
    public int lineHeight;

    public void loadFont(String p_name) throws java.io.IOException {
        font = Image.createImage("/unnamed/res/" + p_name + ".png");
        // There are 95 cells, for characters 32 to 126, so a 760-pixel strip gives 8-pixel cells.
        charWidth = font.getWidth() / 95;
        lineHeight = font.getHeight();
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Text files are plain writeUTF records.
     */
    public static DataInputStream openStream(InputStream in) {
        return new DataInputStream(in);
    }

    /**
     * Breaks the text at '\n' and at spaces so that no line is wider than p_width pixels; a
     * word longer than a line is cut. A final '\n' ends the last line and adds none.
     */
    public byte[][] wrap(String p_text, int p_width) {
        // max is the number of whole characters per line: with 8-pixel cells and p_width 40 it is
        // 5, so "HELLO WORLD" breaks at the space at index 5 into "HELLO" and "WORLD", and
        // "ABCDEFGH", which has no space, is cut into "ABCDE" and "FGH".
        int max = p_width / charWidth;
        Vector lines = new Vector();
        int start = 0;
        while (start < p_text.length()) {
            int nl = p_text.indexOf('\n', start);
            if (nl < 0) {
                nl = p_text.length();
            }
            int end = nl;
            if (end - start > max) {
                // Searching back from start + max accepts a space just after a full line, since
                // the line ends before it.
                end = p_text.lastIndexOf(' ', start + max);
                if (end <= start) {
                    end = start + max;
                }
            }
            // Empty lines stay: A, two newlines and B give A, an empty line and B, while empty
            // text gives no lines at all.
            lines.addElement(p_text.substring(start, end).getBytes());
            start = end;
            // the break character is dropped
            if ((start < p_text.length())
                    && ((p_text.charAt(start) == '\n') || (p_text.charAt(start) == ' '))) {
                start++;
            }
        }
        byte[][] res = new byte[lines.size()][];
        lines.copyInto(res);
        return res;
    }

    public void drawString(String p_text, int p_x, int p_y, int p_anchor) {
        // Passes rows 0 to 320 as the vertical band, then restores the full clip.
        drawChars(p_text.getBytes(), p_x, p_y, p_anchor, 0, 320);
        graphics.setClip(0, 0, GameScreen.SIZE_ORIGINAL_X, GameScreen.SIZE_ORIGINAL_Y);
    }

    /**
     * Draws lines one under another from p_y + p_offset. With p_clip only the rows between
     * p_y and p_y + p_height show. Only the horizontal part of the anchor is used.
     */
    public void drawLines(byte[][] p_lines, int p_x, int p_y, int p_height, int p_offset,
            int p_anchor, boolean p_clip) {
        int top = p_clip ? p_y : 0;
        int bottom = p_clip ? (p_y + p_height) : GameScreen.SIZE_ORIGINAL_Y;
        // Keeps only the horizontal anchor and forces TOP, since the top of each line is computed
        // here.
        int anchor = (p_anchor & (Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
        for (int i = 0; i < p_lines.length; i++) {
            drawChars(p_lines[i], p_x, p_y + p_offset + i * lineHeight, anchor, top, bottom);
        }
        graphics.setClip(0, 0, GameScreen.SIZE_ORIGINAL_X, GameScreen.SIZE_ORIGINAL_Y);
    }

    private void drawChars(byte[] p_chars, int p_x, int p_y, int p_anchor, int p_top,
            int p_bottom) {
        // The width used for anchoring counts every byte as one cell.
        int w = p_chars.length * charWidth;
        if ((p_anchor & Graphics.HCENTER) != 0) {
            p_x -= w / 2;
        } else if ((p_anchor & Graphics.RIGHT) != 0) {
            p_x -= w;
        }
        if ((p_anchor & Graphics.VCENTER) != 0) {
            p_y -= lineHeight / 2;
        } else if ((p_anchor & Graphics.BOTTOM) != 0) {
            p_y -= lineHeight;
        } else if ((p_anchor & Graphics.BASELINE) != 0) {
            p_y -= lineHeight - 2;
        }
        // Intersects the line with the band: h is the number of rows that show, and a line wholly
        // outside the band draws nothing.
        int top = Math.max(p_y, p_top);
        int h = Math.min(p_y + lineHeight, p_bottom) - top;
        if (h <= 0) {
            return;
        }
        for (int i = 0; i < p_chars.length; i++) {
            // Index into the strip: a space (0) draws nothing and bytes outside 33 to 126 are
            // skipped, but each of them still advances one cell.
            int c = (p_chars[i] & 0xFF) - 32;
            if ((c > 0) && (c < 95)) {
                graphics.setClip(p_x, top, charWidth, h);
                // The strip is shifted so that cell c lands at p_x: 'A' (65) is cell 33, drawn
                // from p_x - 33 * charWidth.
                graphics.drawImage(font, p_x - c * charWidth, p_y, 0);
            }
            p_x += charWidth;
        }
    }
}
