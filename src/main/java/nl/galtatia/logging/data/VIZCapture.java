/*
 * Describes one VIZ capture through separate parts, each set on its own and null until set. Only
 * the result has a getter, so callers can reach into it after attaching it.
 */
package nl.galtatia.logging.data;

/**
 * One VIZ capture: the page configurations allowed, how it ended, its result and its trace.
 */
public class VIZCapture {
    private String[] allowedPageConfigurations;
    private String failureCause;
    /**
     * Boxed, so it stays null unless set; a primitive would report 0 instead.
     */
    private Long cancelledAfter;
    private VIZCaptureResult result;
    private VIZCaptureTrace captureTrace;

    public void setAllowedPageConfigurations(String[] configurations) { this.allowedPageConfigurations = configurations; }
    public void setFailureCause(String failureCause) { this.failureCause = failureCause; }
    public void setCancelledAfter(Long cancelledAfter) { this.cancelledAfter = cancelledAfter; }
    public VIZCaptureResult getResult() { return result; }
    public void setResult(VIZCaptureResult result) { this.result = result; }
    public void setCaptureTrace(VIZCaptureTrace captureTrace) { this.captureTrace = captureTrace; }
}
