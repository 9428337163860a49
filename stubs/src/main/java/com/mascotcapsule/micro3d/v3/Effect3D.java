/*
 * Stand-in for MascotCapsule Micro3D v3's Effect3D, which no package registry serves. It holds no
 * lighting or shading here; the stand-in renderer only needs a non-null effect.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public Effect3D() {
    }
}
