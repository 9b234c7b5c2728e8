package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Set;

/**
 * How one page capture went: what was asked, what was accepted in the end, and the result or why
 * it failed or was cancelled.
 */
public class VIZCapture implements Serializable {
    /**
     * Nothing here assigns these fields, so all may be null, including the boxed Long and the set.
     */
    private Set<String> allowedPageConfigurations;
    private String failureCause;
    private Long cancelledAfter; // ms from the start until the capture was cancelled
    private VIZCaptureRequest request;
    private VIZCaptureRequest completion; // the requirements the accepted capture met, maybe lowered
    /**
     * result, failureCause and cancelledAfter are independent fields. Nothing here keeps only one
     * of them set, so check each for null.
     */
    private VIZCaptureResult result;

    public Set<String> getAllowedPageConfigurations() {
        return allowedPageConfigurations;
    }

    public String getFailureCause() {
        return failureCause;
    }

    public Long getCancelledAfter() {
        return cancelledAfter;
    }

    public VIZCaptureRequest getRequest() {
        return request;
    }

    public VIZCaptureRequest getCompletion() {
        return completion;
    }

    public VIZCaptureResult getResult() {
        return result;
    }
}
