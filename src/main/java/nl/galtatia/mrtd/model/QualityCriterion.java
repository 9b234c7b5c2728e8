package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * One image quality check of a VIZ capture: whether it was required and how it came out.
 */
public class QualityCriterion implements Serializable {
    public enum Result {
        PASSED,
        FAILED,
        NOT_CHECKED
    }

    private final Boolean required;
    private final Result result;

    public QualityCriterion(Boolean required, Result result) {
        this.required = required;
        this.result = result;
    }

    public Boolean isRequired() {
        return required;
    }

    public Result getResult() {
        return result;
    }
}
