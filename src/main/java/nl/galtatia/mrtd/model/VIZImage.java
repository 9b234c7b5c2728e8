/*
 * Bundles one captured page photo with its image, description, capture mode, quality checks, found
 * features, and the MRZ and QR results read from it. Every field is final and set once by the
 * constructor, which stores the given references without checks, so any of them may be null.
 * VIZImages holds up to three of these, one each for front, back and custom page.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * One captured page photo with the checks made on it and what was found in it.
 */
public class VIZImage implements Serializable {
    /**
     * Records whether the photo was taken automatically or by the user; a null mode is also
     * accepted by the constructor.
     */
    public enum CaptureMode {
        AUTOMATIC,
        MANUAL
    }

    private final Image image;
    private final String description;
    private final CaptureMode captureMode;
    private final QualityCriteria qualityCriteria;
    private final Features features;
    private final VIZOCRSession vizOCRSession;
    private final VIZQRCodeSession vizQRCodeSession;

    /**
     * Seven positional arguments; vizOCRSession must come before vizQRCodeSession, right after
     * features, or the results end up in the wrong slot.
     */
    public VIZImage(Image image, String description, CaptureMode captureMode, QualityCriteria qualityCriteria,
                    Features features, VIZOCRSession vizOCRSession, VIZQRCodeSession vizQRCodeSession) {
        this.image = image;
        this.description = description;
        this.captureMode = captureMode;
        this.qualityCriteria = qualityCriteria;
        this.features = features;
        this.vizOCRSession = vizOCRSession;
        this.vizQRCodeSession = vizQRCodeSession;
    }

    public Image getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public CaptureMode getCaptureMode() {
        return captureMode;
    }

    public QualityCriteria getQualityCriteria() {
        return qualityCriteria;
    }

    public Features getFeatures() {
        return features;
    }

    public VIZOCRSession getVIZOCRSession() {
        return vizOCRSession;
    }

    public VIZQRCodeSession getVIZQRCodeSession() {
        return vizQRCodeSession;
    }
}
