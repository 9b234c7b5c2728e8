package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * One image quality check of a VIZ capture: whether it was required and how it came out.
 */
public class QualityCriterion implements Serializable {
    public enum Result {}

    private Boolean required;
    private Result result;

    /**
     * Boxed, so null means not stated, which is not the same as false.
     */
    public Boolean isRequired() {
        return required;
    }

    public Result getResult() {
        return result;
    }
}
