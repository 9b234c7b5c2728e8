package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Photos of the front and back of the document (visual inspection zone).
 */
public class VIZSession implements Serializable {
    /**
     * Final, so a VIZSession keeps its images; to change one, build a new session.
     */
    private final Image frontImage;
    private final Image backImage;

    public VIZSession(Image frontImage, Image backImage) {
        this.frontImage = frontImage;
        this.backImage = backImage;
    }

    public Image getFrontImage() {
        return frontImage;
    }

    public Image getBackImage() {
        return backImage;
    }
}
