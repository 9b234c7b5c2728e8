package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class Dimension implements Serializable {
    private final Integer width;
    private final Integer height;

    public Dimension(Integer width, Integer height) {
        this.width = width;
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
