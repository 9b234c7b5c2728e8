package nl.galtatia.mrtd.model.api;

import java.io.Serializable;

/**
 * Duration in milliseconds of one back-end call, and whether it timed out.
 */
public class APICall implements Serializable {
    private Long duration;
    private Boolean timeout;

    public Long getDuration() {
        return duration;
    }

    /**
     * Takes a primitive long, so duration cannot be set back to null; it is null only until first
     * set.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Boolean getTimeout() {
        return timeout;
    }

    /**
     * Boxed, so null means not stated, which is not the same as false.
     */
    public void setTimeout(Boolean timeout) {
        this.timeout = timeout;
    }
}
