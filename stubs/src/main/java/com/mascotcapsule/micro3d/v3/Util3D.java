/*
 * Stand-in for MascotCapsule Micro3D v3's Util3D, which no package registry serves. Only sin and
 * cos, computed for real: 4096 to the full turn, 4096 for 1.0.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    public static final int sin(int angle) {
        return (int) Math.floor(Math.sin(angle * Math.PI / 2048.0) * 4096.0 + 0.5);
    }

    public static final int cos(int angle) {
        return (int) Math.floor(Math.cos(angle * Math.PI / 2048.0) * 4096.0 + 0.5);
    }
}
