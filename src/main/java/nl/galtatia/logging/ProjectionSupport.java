/*
 * Helpers in this class keep one null convention: a null input gives null or an empty Optional,
 * never an exception, except leftPad, which needs a string. Exceptions reach the log tree in two
 * hops, first into the model's ExceptionLogItem and then into the log tree's, so both trees share
 * one construction path. The class keeps no state of its own; its java.util.logging logger is used
 * only by logMetric, and one instance is shared through create.
 */
package nl.galtatia.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.logging.data.ExceptionLogItem;
import nl.galtatia.logging.data.MRZOCR;

/**
 * Shared converters of the projectors: enums to names, values to strings, exceptions to log
 * items.
 */
public class ProjectionSupport {
    private static final ProjectionSupport INSTANCE = new ProjectionSupport();
    private static final Logger logger = Logger.getLogger(ProjectionSupport.class.getName());

    public static ProjectionSupport create() {
        return INSTANCE;
    }

    /**
     * Outcome of comparing two values of which either may be unknown.
     */
    public enum Comparison {
        EQUAL, DIFFERENT, UNKNOWN;

        /**
         * True, false, or null when unknown.
         */
        public Boolean toBoolean() {
            // UNKNOWN maps to null, EQUAL to true and DIFFERENT to false.
            return this == UNKNOWN ? null : this == EQUAL;
        }
    }

    public String toName(final Enum<?> value) {
        return value == null ? null : value.name();
    }

    /**
     * Both strings must be present to compare; equality is exact and case-sensitive, so callers
     * normalize first. ("A", null) gives UNKNOWN and ("A", "a") gives DIFFERENT.
     */
    public Comparison equalsUnlessNull(final String first, final String second) {
        if (first == null || second == null) {
            return Comparison.UNKNOWN;
        }
        return first.equals(second) ? Comparison.EQUAL : Comparison.DIFFERENT;
    }

    public boolean isNullOrEmpty(final String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Pads on the left up to length; a string already that long or longer comes back unchanged.
     * leftPad("7", 3, '0') gives "007".
     */
    public String leftPad(final String s, final int length, final char pad) {
        final StringBuilder result = new StringBuilder();
        for (int i = s.length(); i < length; i++) {
            result.append(pad);
        }
        return result.append(s).toString();
    }

    /**
     * A new array holding the current timestamps (none when null) followed by the given one.
     */
    public long[] appendTimestamp(final long timestamp, final long[] current) {
        // appendTimestamp(30, {10, 20}) gives {10, 20, 30} and null gives {30}; the input array is
        // left as it was.
        final long[] result = current == null ? new long[1] : Arrays.copyOf(current, current.length + 1);
        result[result.length - 1] = timestamp;
        return result;
    }

    /**
     * The non-empty names, in their order; empty when there are none.
     */
    public Optional<List<String>> toTagTechnologies(final String[] tagTechnologies) {
        if (tagTechnologies == null) {
            return Optional.empty();
        }
        final List<String> result = new ArrayList<>();
        for (final String technology : tagTechnologies) {
            if (!isNullOrEmpty(technology)) {
                result.add(technology);
            }
        }
        // An array holding only null or empty entries gives an empty result, the same as a null
        // array.
        return result.isEmpty() ? Optional.empty() : Optional.of(result);
    }

    public Optional<ExceptionLogItem> toExceptionLogItem(final Throwable t, final String message, final Level level) {
        // unwrap turns an empty model result into null, which fromModelExceptionLogItem maps back
        // to empty.
        return fromModelExceptionLogItem(toModelExceptionLogItem(t, message, level).unwrap());
    }

    public Optional<nl.galtatia.mrtd.model.ExceptionLogItem> toModelExceptionLogItem(
        final Throwable t, final String message, final Level level
    ) {
        // A throwable or a level on its own is enough to make an item; a message alone is not.
        if (t == null && level == null) {
            return Optional.empty();
        }
        // The category is the throwable's class name, and the timestamp is the current time, not
        // the time the throwable was created.
        return Optional.of(new nl.galtatia.mrtd.model.ExceptionLogItem(
            level == null ? null : level.getName(), t == null ? null : t.getClass().getName(),
            message(t, message), stackTrace(t), System.currentTimeMillis()
        ));
    }

    public Optional<ExceptionLogItem> fromModelExceptionLogItem(final nl.galtatia.mrtd.model.ExceptionLogItem item) {
        if (item == null) {
            return Optional.empty();
        }
        return Optional.of(new ExceptionLogItem(
            item.getLevel(), item.getCategory(), item.getMessage(), item.getStackTrace(), item.getTimestamp()
        ));
    }

    /**
     * A copy of the OCR outcome with the engine that produced it.
     */
    public Optional<MRZOCR> from(final String engine, final MRZOCR mrzOcr) {
        if (mrzOcr == null) {
            return Optional.empty();
        }
        return Optional.of(new MRZOCR(engine, mrzOcr.getMrzType(), mrzOcr.getDuration()));
    }

    public void logMetric(final int value, final String format) {
        // Checking the level first skips String.format when FINE is off; format receives the value
        // as its only argument, so "read %d bytes" with 42 gives "read 42 bytes".
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format(format, value));
        }
    }

    public String principalToString(final Principal principal) {
        return principal == null ? null : principal.getName();
    }

    public String bigIntegerToString(final BigInteger value) {
        return value == null ? null : value.toString();
    }

    /**
     * The given message, or the throwable's own when none is given.
     */
    private String message(final Throwable t, final String message) {
        // An empty message counts as none, so (t, "") falls back to t.getMessage(); without a
        // throwable the given message is kept as it is, even when null or empty.
        if (!isNullOrEmpty(message) || t == null) {
            return message;
        }
        return t.getMessage();
    }

    private String stackTrace(final Throwable t) {
        if (t == null) {
            return null;
        }
        final StringWriter writer = new StringWriter();
        // printStackTrace writes the full trace, causes included, into the string writer.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
