/*
 * Immutable record of one logged exception: all five values are set once in the constructor and
 * only read afterwards.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * One non-fatal exception recorded during a session.
 */
public class ExceptionLogItem implements Serializable {
    private final String level;
    private final String category;
    private final String message;
    /**
     * The trace is kept as text, so an item holds no Throwable object and its fields are all
     * strings plus one Long.
     */
    private final String stackTrace;
    private final Long timestamp;

    /**
     * No argument is checked; any of them may be null.
     */
    public ExceptionLogItem(String level, String category, String message, String stackTrace, Long timestamp) {
        this.level = level;
        this.category = category;
        this.message = message;
        this.stackTrace = stackTrace;
        this.timestamp = timestamp;
    }

    public String getLevel() {
        return level;
    }

    public String getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
