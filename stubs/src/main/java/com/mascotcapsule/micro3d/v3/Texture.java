/*
 * Stand-in for MascotCapsule Micro3D v3's Texture, which no package registry serves. It only checks
 * that the resource is there and is a BMP; the stand-in renderer draws no texels.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
    /**
     * The library reads isForModel; here it is ignored.
     */
    public Texture(String name, boolean isForModel) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        int b = in.read();
        int m = in.read();
        in.close();
        if (b != 'B' || m != 'M') {
            throw new IOException(name + ": not a BMP");
        }
    }
}
