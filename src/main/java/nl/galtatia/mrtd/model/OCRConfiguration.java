package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Set;

/**
 * Settings of the camera OCR that read the MRZ.
 */
public class OCRConfiguration implements Serializable {
    private final String diligence;
    private final String focusMode;
    private final String scaleMode;
    private final Boolean defaultCorrectnessCriterionUsed;
    private final Set<Dimension> allowedSizes;

    public OCRConfiguration(String diligence, String focusMode, String scaleMode, Boolean defaultCorrectnessCriterionUsed, Set<Dimension> allowedSizes) {
        this.diligence = diligence;
        this.focusMode = focusMode;
        this.scaleMode = scaleMode;
        this.defaultCorrectnessCriterionUsed = defaultCorrectnessCriterionUsed;
        this.allowedSizes = allowedSizes;
    }

    public String getDiligence() {
        return diligence;
    }

    public String getFocusMode() {
        return focusMode;
    }

    public String getScaleMode() {
        return scaleMode;
    }

    public Boolean getDefaultCorrectnessCriterionUsed() {
        return defaultCorrectnessCriterionUsed;
    }

    /**
     * The camera preview sizes the OCR may use.
     */
    public Set<Dimension> getAllowedSizes() {
        return allowedSizes;
    }
}
