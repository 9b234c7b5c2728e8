package nl.galtatia.logging.data;

/**
 * One entry of the analytics/events upload: an envelope around a payload such as a LogMessage.
 */
public class ReadIDAnalyticsEvent<T> {
    private final String id;
    private final String version;
    /**
     * A primitive, so it is always written.
     */
    private final long timestamp;
    private final String type;
    /**
     * The envelope holds the payload object itself, not a copy.
     */
    private final T payload;

    public ReadIDAnalyticsEvent(String id, String version, long timestamp, String type, T payload) {
        this.id = id;
        this.version = version;
        this.timestamp = timestamp;
        this.type = type;
        this.payload = payload;
    }
}
