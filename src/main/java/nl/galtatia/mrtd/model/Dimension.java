/*
 * A width and height pair; Integer fields, so either may be null.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class Dimension implements Serializable {
    private Integer width;
    private Integer height;

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
