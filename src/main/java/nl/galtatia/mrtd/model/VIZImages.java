/*
 * Holds the front, back and custom page photos of a session. The constructor takes all three in
 * that order. Each slot can later be replaced on its own by its setter. Null is accepted for every
 * slot and stands for a page with no photo.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The front, back and custom page photos of a session; each may be null.
 */
public class VIZImages implements Serializable {
    private VIZImage frontVizImage;
    private VIZImage backVizImage;
    private VIZImage customVizImage;

    public VIZImages(VIZImage frontVizImage, VIZImage backVizImage, VIZImage customVizImage) {
        this.frontVizImage = frontVizImage;
        this.backVizImage = backVizImage;
        this.customVizImage = customVizImage;
    }

    public VIZImage getFrontVizImage() {
        return frontVizImage;
    }

    public void setFrontVizImage(VIZImage frontVizImage) {
        this.frontVizImage = frontVizImage;
    }

    public VIZImage getBackVizImage() {
        return backVizImage;
    }

    public void setBackVizImage(VIZImage backVizImage) {
        this.backVizImage = backVizImage;
    }

    public VIZImage getCustomVizImage() {
        return customVizImage;
    }

    public void setCustomVizImage(VIZImage customVizImage) {
        this.customVizImage = customVizImage;
    }
}
