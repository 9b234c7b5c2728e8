package nl.galtatia.logging.data.api;

/**
 * Duration in milliseconds of one back-end call, and whether it timed out.
 */
public class APICall {
    /**
     * Both are wrappers and stay null until set.
     */
    private Long duration;
    private Boolean timeout;

    public void setDuration(Long duration) { this.duration = duration; }
    public void setTimeout(Boolean timeout) { this.timeout = timeout; }
}
