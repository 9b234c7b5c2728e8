package nl.galtatia.mrtd.model;

/**
 * The features looked for on a captured document image; a feature not looked for is null.
 */
public class Features {
    private Feature faceImage;
    private Feature mrz;
    private Feature qrCode;
    private Feature document;

    /**
     * Any of these getters may return null, so check before reading coordinates or result.
     */
    public Feature getFaceImage() {
        return faceImage;
    }

    public Feature getMrz() {
        return mrz;
    }

    public Feature getQRCode() {
        return qrCode;
    }

    public Feature getDocument() {
        return document;
    }
}
