package nl.galtatia.mrtd.util;

/**
 * Unboxes optional configuration values. An unset value counts as off (false) or zero; the
 * non-zero defaults of a read are set by {@code MRTDConfiguration.createMRTDConfiguration()}.
 */
public final class ValueOrDefault {
    /**
     * Null gives 0; any set value, negative or zero, passes through unchanged.
     */
    public static int valueOrDefault(Integer value) {
        return value != null ? value : 0;
    }

    /**
     * Null and FALSE both give false.
     */
    public static boolean valueOrDefault(Boolean value) {
        return value != null && value;
    }
}
