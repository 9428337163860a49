/*
 * Stand-in for MascotCapsule Micro3D v3's AffineTrans, which no package registry serves. A 3x4
 * matrix with 4096 for 1.0 in the rotation part and plain units in the translation column.
 */
package com.mascotcapsule.micro3d.v3;

/**
 * Unlike the library's class, offers no rotations or multiplication.
 */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public final void setIdentity() {
        m00 = 4096; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = 4096; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = 4096; m23 = 0;
    }
}
