/*
 * Stand-in for MascotCapsule Micro3D v3's Graphics3D, which no package registry serves. It is not a
 * renderer: renderPrimitives draws each quad as a flat outline in the bound Graphics' current
 * colour, placed by the layout (parallel projection, no depth, no texels, no lighting). Quads with
 * PATTR_BLEND_HALF are outlined dotted. Drawing happens at once, so flush has nothing left to do.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public static final int PRIMITVE_QUADS = 0x04000000;
    public static final int PDATA_TEXURE_COORD = 0x00003000;
    public static final int PATTR_COLORKEY = 0x00000010;
    public static final int PATTR_BLEND_HALF = 0x00000020;

    private Graphics graphics;

    public Graphics3D() {
    }

    public final void bind(Object target) {
        if (graphics != null) {
            throw new IllegalStateException("already bound");
        }
        graphics = (Graphics) target;
    }

    public final void release(Object target) {
        graphics = null;
    }

    public final void flush() {
        if (graphics == null) {
            throw new IllegalStateException("not bound");
        }
    }

    public final void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int numPrimitives, int[] vertexCoords, int[] normals, int[] textureCoords, int[] colors) {
        if (graphics == null) {
            throw new IllegalStateException("not bound");
        }
        if (layout == null || effect == null || vertexCoords == null || normals == null
                || textureCoords == null || colors == null) {
            throw new NullPointerException();
        }
        if (numPrimitives < 1 || numPrimitives > 255 || (command & 0xFF000000) != PRIMITVE_QUADS) {
            throw new IllegalArgumentException();
        }
        AffineTrans t = layout.trans;
        int[] sx = new int[4];
        int[] sy = new int[4];
        int style = graphics.getStrokeStyle();
        graphics.setStrokeStyle((command & 0x60) == PATTR_BLEND_HALF ? Graphics.DOTTED : Graphics.SOLID);
        for (int p = 0; p < numPrimitives; p++) {
            for (int v = 0; v < 4; v++) {
                int i = p * 12 + v * 3;
                int vx = vertexCoords[i], vy = vertexCoords[i + 1], vz = vertexCoords[i + 2];
                int px = vx, py = vy;
                if (t != null) {
                    px = (t.m00 * vx + t.m01 * vy + t.m02 * vz >> 12) + t.m03;
                    py = (t.m10 * vx + t.m11 * vy + t.m12 * vz >> 12) + t.m13;
                }
                sx[v] = x + layout.centerX + (px * layout.scaleX >> 12);
                sy[v] = y + layout.centerY + (py * layout.scaleY >> 12);
            }
            for (int v = 0; v < 4; v++) {
                graphics.drawLine(sx[v], sy[v], sx[(v + 1) & 3], sy[(v + 1) & 3]);
            }
        }
        graphics.setStrokeStyle(style);
    }
}
