package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Set;

/**
 * Settings of the camera OCR that read the MRZ.
 */
public class OCRConfiguration implements Serializable {
    /**
     * Nothing here assigns these fields, so every getter returns null unless the object was filled
     * by deserialization.
     */
    private String diligence;
    private String focusMode;
    private String scaleMode;
    /**
     * Boxed, so null means not stated; unboxing it to boolean throws NullPointerException.
     */
    private Boolean defaultCorrectnessCriterionUsed;
    private Set<Dimension> allowedSizes;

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
