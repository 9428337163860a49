/*
 * Loads a glyph strip and its metrics from a bank, turns text into glyph indices, measures and
 * wraps it, and draws it one glyph at a time by clipping the strip. The constructor builds the
 * offset and width tables that toGlyphs, textWidth, draw and wrapText all index. Entry 0 keeps
 * width 0, so unknown characters take no room. wrapText returns lines of glyph indices ready for
 * drawText, which draws them plain or on the highlighted row with a wave offset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font of two bank records: a glyph strip image and its metrics. The metrics record has
 * three lines: the glyph height, the characters of the strip in order, and their widths. The
 * strip holds the glyphs side by side twice: normal on top, highlighted below. Texts are int
 * arrays of glyph indices: glyph i + 1 is character i of the strip, glyph 0 draws nothing.
 */
public final class BitmapFont {
    /** Length of the highlight animation of a selected text. */
    public static int cycleLength = 8;
    /** Vertical wave of the highlighted glyphs, one step per frame. */
    public static final int[] wave = { 0, -1, -2, -1, 0, 1, 2, 1 };

    public Image image;
    public String chars;
    public int[] glyphX, glyphWidth;
    public int glyphHeight, lineHeight, spacing;

    public BitmapFont(ImageBank bank, int imageId, int metricsId) {
        this.image = bank.getImage(imageId);
        String[] lines = bank.readLines(metricsId);
        this.glyphHeight = Integer.parseInt(lines[0].trim());
        // lineHeight adds 2 px of leading to the glyph height, for callers that stack lines.
        this.lineHeight = this.glyphHeight + 2;
        this.chars = lines[1];
        int n = this.chars.length();
        // The tables have n + 1 entries so that index 0 stays the empty glyph, with offset 0 and
        // width 0.
        this.glyphX = new int[n + 1];
        this.glyphWidth = new int[n + 1];
        // The added space makes every width, the last one included, end at a space, so indexOf
        // never returns -1 inside the loop. For the widths 3 5 4, glyph 1 sits at x 0 with width
        // 3, glyph 2 at x 3 with width 5, and glyph 3 at x 8 with width 4.
        String widths = lines[2].trim() + " ";
        int x = 0;
        int start = 0;
        for (int i = 1; i <= n; i++) {
            int end = widths.indexOf(' ', start);
            this.glyphX[i] = x;
            this.glyphWidth[i] = Integer.parseInt(widths.substring(start, end));
            x += this.glyphWidth[i];
            start = end + 1;
        }
    }

    /** Raw character codes to this font's glyphs; a code the font lacks becomes glyph 0. */
    public final int[] toGlyphs(int[] raw) {
        int[] glyphs = new int[raw.length];
        for (int i = 0; i < raw.length; i++) {
            // indexOf gives -1 for a code the font lacks, and the + 1 turns that into glyph 0.
            glyphs[i] = this.chars.indexOf(raw[i]) + 1;
        }
        return glyphs;
    }

    public final int textWidth(int[] glyphs) {
        int w = 0;
        for (int i = 0; i < glyphs.length; i++) {
            w += this.glyphWidth[glyphs[i]];
            // Spacing goes between glyphs and not after the last one, so n glyphs add n - 1 gaps.
            if (i > 0) {
                w += this.spacing;
            }
        }
        return w;
    }

    public final void drawText(Graphics g, int x, int y, int anchor, int[] glyphs) {
        draw(g, x, y, glyphs, -1);
    }

    /** Draws the text highlighted, its glyphs riding a wave that moves with phase. */
    public final void drawText(Graphics g, int x, int y, int anchor, int[] glyphs, int phase) {
        draw(g, x, y, glyphs, phase);
    }

    private void draw(Graphics g, int x, int y, int[] glyphs, int phase) {
        if (glyphs == null) {
            return;
        }
        // The caller's clip is saved here and restored after the loop, because each glyph replaces
        // it.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int i = 0; i < glyphs.length; i++) {
            int glyph = glyphs[i];
            int w = this.glyphWidth[glyph];
            if (w > 0) {
                int top = y;
                int row = 0;
                // A highlighted glyph is shifted by the wave entry at its own index plus phase, so
                // neighbouring glyphs sit one step apart. For example, phase 2 and glyph 1 use
                // wave[3] = -1. The image comes from the lower row, glyphHeight pixels down.
                if (phase >= 0) {
                    top += wave[(phase + i) % cycleLength];
                    row = this.glyphHeight;
                }
                // Each glyph sets its own clip: callers draw text right after clipping to images.
                g.setClip(x, top, w, this.glyphHeight);
                // Shifting the strip left by the glyph's offset and up by row puts exactly that
                // glyph inside the clip.
                g.drawImage(this.image, x - this.glyphX[glyph], top - row, 0);
            }
            // Glyph 0 has width 0, so it draws nothing but still moves the pen by spacing.
            x += w + this.spacing;
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Raw codes to glyph lines no wider than maxPx, broken at spaces and at line breaks (10). A
     * word wider than maxPx gets a line of its own.
     */
    public final int[][] wrapText(int[] raw, int maxPx) {
        int[] glyphs = toGlyphs(raw);
        Vector lines = new Vector();
        int lineStart = 0;
        int i = 0;
        while (true) {
            // The end of the text or a line break closes the current line without its trailing
            // spaces. Two breaks in a row give an empty line.
            if (i == raw.length || raw[i] == 10) {
                lines.addElement(cut(glyphs, lineStart, trimEnd(raw, lineStart, i)));
                if (i == raw.length) {
                    break;
                }
                lineStart = ++i;
            } else if (raw[i] == ' ') {
                i++;
            } else {
                // end finds where the word stops. The width test then measures from the line start
                // through this word, spaces between included.
                int end = i;
                while (end < raw.length && raw[end] != ' ' && raw[end] != 10) {
                    end++;
                }
                // The i > lineStart test keeps a word that is too wide alone on its line instead
                // of emitting an empty line first. For example, with maxPx 40, a 50 px word at the
                // line start stays, and the next word starts a new line.
                if (i > lineStart && textWidth(cut(glyphs, lineStart, end)) > maxPx) {
                    lines.addElement(cut(glyphs, lineStart, trimEnd(raw, lineStart, i)));
                    // The new line starts at the word itself; the spaces before it were trimmed
                    // from the line that was closed.
                    lineStart = i;
                }
                i = end;
            }
        }
        int[][] result = new int[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /** End of the text between start and end without its trailing spaces. */
    private static int trimEnd(int[] raw, int start, int end) {
        while (end > start && raw[end - 1] == ' ') {
            end--;
        }
        return end;
    }

    private static int[] cut(int[] glyphs, int start, int end) {
        int[] line = new int[end - start];
        System.arraycopy(glyphs, start, line, 0, end - start);
        return line;
    }

    public final void release() {
        this.image = null;
    }
}
