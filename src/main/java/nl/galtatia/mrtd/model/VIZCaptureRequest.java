/*
 * Describes what one page capture demanded. The require flags name the checks, and the allow flags
 * say which of them may be relaxed. Every field is boxed and there are no setters, so any value
 * may be null, meaning not stated rather than false. Unboxing a null into boolean or long throws
 * NullPointerException. VIZCapture holds two of these: one for the request and one for what the
 * accepted capture met.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The requirements of a page capture and which of them may be relaxed.
 */
public class VIZCaptureRequest implements Serializable {
    private String description;
    private Boolean requireSharpImage;
    private Boolean requireNoGlareOnDocument;
    private Boolean requireNoFingerOnDocument;
    private Boolean requireMRZ;
    private Boolean requireQRCode;
    private Boolean requireFaceImage;
    private Boolean allowLoweringQualityRequirements;
    /**
     * Each of the three allow-disregarding flags pairs by name with one require flag above: MRZ,
     * QR code or face image.
     */
    private Boolean allowDisregardingMRZRequirement;
    private Boolean allowDisregardingQRCodeRequirement;
    private Boolean allowDisregardingFaceImageRequirement;
    private Long allowManualCaptureAfter; // ms after which the user may capture by hand
    private Boolean mrzValidation; // whether a found MRZ must pass its check digits

    public String getDescription() {
        return description;
    }

    public Boolean getRequireSharpImage() {
        return requireSharpImage;
    }

    public Boolean getRequireNoGlareOnDocument() {
        return requireNoGlareOnDocument;
    }

    public Boolean getRequireNoFingerOnDocument() {
        return requireNoFingerOnDocument;
    }

    public Boolean getRequireMRZ() {
        return requireMRZ;
    }

    public Boolean getRequireQRCode() {
        return requireQRCode;
    }

    public Boolean getRequireFaceImage() {
        return requireFaceImage;
    }

    public Boolean getAllowLoweringQualityRequirements() {
        return allowLoweringQualityRequirements;
    }

    public Boolean getAllowDisregardingMRZRequirement() {
        return allowDisregardingMRZRequirement;
    }

    public Boolean getAllowDisregardingQRCodeRequirement() {
        return allowDisregardingQRCodeRequirement;
    }

    public Boolean getAllowDisregardingFaceImageRequirement() {
        return allowDisregardingFaceImageRequirement;
    }

    public Long getAllowManualCaptureAfter() {
        return allowManualCaptureAfter;
    }

    public Boolean getMrzValidation() {
        return mrzValidation;
    }
}
