package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The MRZ read by the camera (OCR), with the image it was read from.
 */
public class OCRSession implements Serializable {
    /**
     * Set once by the constructor; the Image object is shared with the caller, not copied.
     */
    private final String mrz;
    private final MRZType mrzType;
    private final Image mrzImage;

    public OCRSession(String mrz, MRZType mrzType, Image mrzImage) {
        this.mrz = mrz;
        this.mrzType = mrzType;
        this.mrzImage = mrzImage;
    }

    public String getMRZ() {
        return mrz;
    }

    public MRZType getMRZType() {
        return mrzType;
    }

    public Image getMRZImage() {
        return mrzImage;
    }
}
