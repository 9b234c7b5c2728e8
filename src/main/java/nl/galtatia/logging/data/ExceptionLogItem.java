package nl.galtatia.logging.data;

/**
 * One logged failure: level name, exception class, message, stack trace and time (epoch ms).
 */
public class ExceptionLogItem {
    private final String level;
    private final String category;
    private final String message;
    private final String stackTrace;
    private final Long timestamp;

    /**
     * All fields are final and there are no setters, so any change needs a new item. The timestamp
     * may be null.
     */
    public ExceptionLogItem(String level, String category, String message, String stackTrace, Long timestamp) {
        this.level = level;
        this.category = category;
        this.message = message;
        this.stackTrace = stackTrace;
        this.timestamp = timestamp;
    }
}
