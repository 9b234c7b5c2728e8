/*
 * Stand-in for org.jnbis.Bitmap of JMRTD's JNBIS fork (its "wsq_imageio" module), which no Maven
 * repository serves: a decoded 8-bit grey image.
 */
package org.jnbis;

public class Bitmap {
    private final byte[] pixels;
    private final int width;
    private final int height;

    public Bitmap(byte[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    /** One grey byte per pixel, row by row. */
    public byte[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
