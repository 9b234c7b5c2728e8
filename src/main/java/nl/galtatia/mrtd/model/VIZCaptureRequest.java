package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The requirements of a page capture and which of them may be relaxed.
 */
public class VIZCaptureRequest implements Serializable {
    private final String description;
    private final Boolean requireSharpImage;
    private final Boolean requireNoGlareOnDocument;
    private final Boolean requireNoFingerOnDocument;
    private final Boolean requireMRZ;
    private final Boolean requireQRCode;
    private final Boolean requireFaceImage;
    private final Boolean allowLoweringQualityRequirements;
    private final Boolean allowDisregardingMRZRequirement;
    private final Boolean allowDisregardingQRCodeRequirement;
    private final Boolean allowDisregardingFaceImageRequirement;
    private final Long allowManualCaptureAfter;
    private final Boolean mrzValidation;

    /**
     * @param allowManualCaptureAfter milliseconds after which the user may capture by hand
     * @param mrzValidation whether a found MRZ must pass its check digits
     */
    public VIZCaptureRequest(String description, Boolean requireSharpImage, Boolean requireNoGlareOnDocument,
                             Boolean requireNoFingerOnDocument, Boolean requireMRZ, Boolean requireQRCode,
                             Boolean requireFaceImage, Boolean allowLoweringQualityRequirements,
                             Boolean allowDisregardingMRZRequirement, Boolean allowDisregardingQRCodeRequirement,
                             Boolean allowDisregardingFaceImageRequirement, Long allowManualCaptureAfter,
                             Boolean mrzValidation) {
        this.description = description;
        this.requireSharpImage = requireSharpImage;
        this.requireNoGlareOnDocument = requireNoGlareOnDocument;
        this.requireNoFingerOnDocument = requireNoFingerOnDocument;
        this.requireMRZ = requireMRZ;
        this.requireQRCode = requireQRCode;
        this.requireFaceImage = requireFaceImage;
        this.allowLoweringQualityRequirements = allowLoweringQualityRequirements;
        this.allowDisregardingMRZRequirement = allowDisregardingMRZRequirement;
        this.allowDisregardingQRCodeRequirement = allowDisregardingQRCodeRequirement;
        this.allowDisregardingFaceImageRequirement = allowDisregardingFaceImageRequirement;
        this.allowManualCaptureAfter = allowManualCaptureAfter;
        this.mrzValidation = mrzValidation;
    }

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
