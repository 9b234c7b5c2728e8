package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Position and size of a region in an image, in pixels.
 */
public class Rect implements Serializable {
    /**
     * Nothing here assigns the fields, so they stay 0 unless set by deserialization.
     */
    private int x;
    private int y;
    private int width;
    private int height;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
