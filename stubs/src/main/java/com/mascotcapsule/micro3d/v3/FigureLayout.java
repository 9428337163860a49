/*
 * Stand-in for MascotCapsule Micro3D v3's FigureLayout, which no package registry serves. Only a
 * parallel projection: the affine transform, a screen centre and a scale (4096 for 1.0).
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    AffineTrans trans;
    int centerX, centerY;
    int scaleX = 4096, scaleY = 4096;

    public FigureLayout() {
    }

    public final void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }

    public final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public final void setScale(int scaleX, int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
