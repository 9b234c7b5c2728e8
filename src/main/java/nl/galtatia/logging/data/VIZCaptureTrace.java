package nl.galtatia.logging.data;

import java.util.List;

/**
 * The events of one VIZ capture, in order.
 */
public class VIZCaptureTrace {
    private final List<String> events;

    public VIZCaptureTrace(List<String> events) {
        this.events = events;
    }
}
