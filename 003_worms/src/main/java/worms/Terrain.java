/*
 * The map lives in static arrays filled by load, so every reader of heights, solid, types and
 * platforms sees one level, and the lookups clamp or range-check indexes rather than throw. Cell c
 * spans x from c * 128 - 3072 to c * 128 - 2944 and lies between edges c and c + 1. The instance
 * records scorch marks and stains and asks Scene to repaint what changed; paint then draws each
 * visible cell and the stains.
 */
package worms;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import mascot.Scene;

/**
 * The ground: 49 edges of height (y up) 128 units apart from x = -3072, and 48 cells between
 * them, each with a ground type and the building standing on it. Types: 0 ground, 2 ground
 * that makes shots explode, 3 and 4 ground a building slides on. A solid edge can be levelled.
 * The one instance (Game.terrain) draws the ground and keeps the placement cursor.
 */
public final class Terrain {
    public static final int[] heights = new int[49];
    public static final boolean[] solid = new boolean[49];
    public static final int[] types = new int[48];
    public static final Building[] platforms = new Building[48];
    // Rows read from the level: {type, side, column} per building, {kind, side, column} per body.
    public static final Vector buildingRows = new Vector();
    public static final Vector unitRows = new Vector();

    // The column the selected building started from; shift() keeps it within one of it.
    public int originColumn;
    // How each cell is drawn: 0 plain, 2 scorched.
    public final int[] marks = new int[48];
    public final int[] stainX = new int[8];
    public final int[] stainY = new int[8];
    public int stainCount;

    static int clamp(int i, int max) {
        return i < 0 ? 0 : (i > max ? max : i);
    }

    /**
     * Edges outside 0..48 read as the nearest end edge.
     */
    public static int heightAt(int edge) {
        return heights[clamp(edge, 48)];
    }

    public static boolean isSolid(int edge) {
        return solid[clamp(edge, 48)];
    }

    public static int surfaceType(int cell) {
        if (cell < 0 || cell > 47) {
            return 0;
        }
        return types[cell];
    }

    // Slope of cell i in degrees, positive rising to the right.
    public static int slopeAt(int i) {
        // Clamped to 47 so that c + 1 is still a valid edge.
        int c = clamp(i, 47);
        return Game.angleBetween(0, heights[c], 128, heights[c + 1]) - 90;
    }

    // Ground height at any x; beyond the map the end edges continue flat.
    public static int surfaceY(int x) {
        // Interpolates between the two edges around x. Example: x = -2872 gives u = 200, cell 1,
        // and 72/128 of the way from heights[1] to heights[2]. Clamping u to 6143 keeps c + 1 at
        // most 48; past the right end x reads 127/128 of the way along cell 47.
        int u = clamp(x + 3072, 6143);
        int c = u >> 7;
        return heights[c] + (heights[c + 1] - heights[c]) * (u & 127) / 128;
    }

    public static Building platformOf(int cell) {
        if (cell < 0 || cell > 47) {
            return null;
        }
        return platforms[cell];
    }

    public static Building platformAtX(int x) {
        return platformOf(Game.toGridCell(x));
    }

    // Records b on column col, or clears the column once b is destroyed.
    public static void refreshColumn(int col, Building b) {
        // Clears only while the column still holds b, so a building that has since taken the
        // column is kept.
        if (!b.destroyed) {
            platforms[col] = b;
        } else if (platforms[col] == b) {
            platforms[col] = null;
        }
    }

    /**
     * Reads a level: whitespace-separated words, '#' to the end of a line is a comment.
     * "heights" 49 numbers, "solid" 49 (1 or 0), "types" 48, then any number of
     * "building type side column" and "unit kind side column".
     */
    public static void load(String name) throws java.io.IOException {
        InputStream in = Terrain.class.getResourceAsStream(name);
        if (in == null) {
            throw new java.io.IOException(name);
        }
        StringBuffer text = new StringBuffer();
        int ch;
        // Each byte becomes one char; no charset decoding is done.
        while ((ch = in.read()) != -1) {
            text.append((char) ch);
        }
        in.close();
        Vector words = new Vector();
        StringBuffer word = new StringBuffer();
        boolean comment = false;
        // Runs one step past the end with a made-up newline, so the last word is flushed and a
        // final comment closed.
        for (int i = 0; i <= text.length(); i++) {
            ch = i < text.length() ? text.charAt(i) : '\n';
            // A '#' also ends the current word, even in mid-word, and all up to the next newline
            // is dropped.
            if (ch == '#') {
                comment = true;
            }
            if (ch <= ' ' || comment) {
                if (word.length() > 0) {
                    words.addElement(word.toString());
                    word.setLength(0);
                }
                if (ch == '\n') {
                    comment = false;
                }
            } else {
                word.append((char) ch);
            }
        }
        // Only the rows and platforms are reset; heights, solid and types keep the previous
        // level's values unless the new level gives them.
        buildingRows.removeAllElements();
        unitRows.removeAllElements();
        for (int i = 0; i < 48; i++) {
            platforms[i] = null;
        }
        int n = 0;
        // Too few numbers after a key make elementAt throw, and a non-number makes parseInt throw,
        // so load stops part-way.
        while (n < words.size()) {
            String key = (String) words.elementAt(n++);
            if (key.equals("heights") || key.equals("solid")) {
                for (int i = 0; i < 49; i++) {
                    int v = Integer.parseInt((String) words.elementAt(n++));
                    if (key.equals("heights")) {
                        heights[i] = v;
                    } else {
                        solid[i] = v != 0;
                    }
                }
            } else if (key.equals("types")) {
                for (int i = 0; i < 48; i++) {
                    types[i] = Integer.parseInt((String) words.elementAt(n++));
                }
            } else {
                // Any other key reads three numbers; only "building" goes to buildingRows, every
                // other key to unitRows.
                int[] row = new int[3];
                for (int i = 0; i < 3; i++) {
                    row[i] = Integer.parseInt((String) words.elementAt(n++));
                }
                (key.equals("building") ? buildingRows : unitRows).addElement(row);
            }
        }
    }

    // Redraws the column at worldX (mode 2: scorched) down from y. The flag is false at every
    // caller and is not used.
    public void drawColumn(int worldX, int y, int mode, boolean flag) {
        // Marks are kept only for cells on the map, but the repaint from y down to 0 is requested
        // for any x.
        int c = Game.toGridCell(worldX);
        if (c >= 0 && c < 48) {
            marks[c] = mode;
        }
        Scene.markRegion(worldX, y, worldX + 128, 0);
    }

    // Raises or lowers edge by delta.
    public void shiftColumn(int edge, int delta) {
        heights[edge] += delta;
        int x = edge * 128 - 3072;
        // The region spans the cells on both sides of the edge and reaches |delta| above the new
        // height, so it covers the old height too: lowering 320 by 20 gives a top of 300 + 20.
        Scene.markRegion(x - 128, heights[edge] + Math.abs(delta), x + 128, 0);
    }

    // Leaves a stain at (x, y), drawn as mode 2 (scorched). The flag is false at every caller.
    public void track(int x, int y, int mode, boolean flag) {
        // Eight slots used as a ring: the ninth stain overwrites the first while stainCount keeps
        // counting.
        int i = stainCount++ & 7;
        stainX[i] = x;
        stainY[i] = y;
        // Snaps x to the left end of its cell: x = -3000 gives 72 and a cell start of -3072.
        drawColumn(x - ((x + 3072) & 127), y, mode, flag);
    }

    public void paint(Graphics g, int bottom) {
        for (int c = 0; c < 48; c++) {
            int x0 = Scene.screenX(c * 128 - 3072);
            int x1 = Scene.screenX(c * 128 - 2944);
            if (x1 < 0 || x0 > Scene.screenWidth) {
                continue;
            }
            int y0 = Scene.screenY(heights[c]);
            int y1 = Scene.screenY(heights[c + 1]);
            int colour = types[c] == 2 ? 0x3060C0 : (types[c] == 3 ? 0x808080 : (types[c] == 4 ? 0xC0A060 : 0x40A040));
            if (marks[c] == 2) {
                // Halves each channel: the shift moves every byte down one bit and the mask drops
                // the bit that slid in from the channel above.
                colour = (colour >> 1) & 0x7F7F7F;
            }
            g.setColor(colour);
            // The two triangles fill the quad between the surface line and the bottom of the
            // screen.
            g.fillTriangle(x0, y0, x1, y1, x0, bottom);
            g.fillTriangle(x1, y1, x1, bottom, x0, bottom);
        }
        g.setColor(0x202020);
        // At most the eight kept stains, fewer while stainCount is below eight.
        for (int i = 0; i < 8 && i < stainCount; i++) {
            g.fillArc(Scene.screenX(stainX[i]) - 6, Scene.screenY(stainY[i]) - 3, 12, 6, 0, 360);
        }
    }
}
