package nl.galtatia.mrtd.model;

/**
 * The features looked for on a captured document image; a feature not looked for is null.
 */
public class Features {
    private final Feature faceImage;
    private final Feature mrz;
    private final Feature qrCode;
    private final Feature document;

    public Features(Feature faceImage, Feature mrz, Feature qrCode, Feature document) {
        this.faceImage = faceImage;
        this.mrz = mrz;
        this.qrCode = qrCode;
        this.document = document;
    }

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
