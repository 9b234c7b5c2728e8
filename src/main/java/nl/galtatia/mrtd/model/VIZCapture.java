package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Set;

/**
 * How one page capture went: what was asked, what was accepted in the end, and the result or why
 * it failed or was cancelled.
 */
public class VIZCapture implements Serializable {
    private Set<String> allowedPageConfigurations;
    private String failureCause;
    private Long cancelledAfter;
    private VIZCaptureRequest request;
    private VIZCaptureRequest completion;
    private VIZCaptureResult result;

    public VIZCapture() {
    }

    /**
     * @param cancelledAfter milliseconds from the start of the capture until it was cancelled
     * @param completion the requirements the accepted capture met, which may be lowered from the
     *                   request
     */
    public VIZCapture(Set<String> allowedPageConfigurations, String failureCause, Long cancelledAfter,
                      VIZCaptureRequest request, VIZCaptureRequest completion, VIZCaptureResult result) {
        this.allowedPageConfigurations = allowedPageConfigurations;
        this.failureCause = failureCause;
        this.cancelledAfter = cancelledAfter;
        this.request = request;
        this.completion = completion;
        this.result = result;
    }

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
