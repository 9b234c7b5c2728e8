/*
 * Stand-in for org.jmrtd.jj2000.Bitmap of JMRTD's separate "jj2000" module, which no Maven
 * repository serves: a decoded image as ARGB pixels.
 */
package org.jmrtd.jj2000;

public class Bitmap {
    private final int[] pixels;
    private final int width;
    private final int height;

    public Bitmap(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    /** ARGB, row by row. */
    public int[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
