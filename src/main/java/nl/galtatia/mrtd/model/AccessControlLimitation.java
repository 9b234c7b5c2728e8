package nl.galtatia.mrtd.model;

/**
 * Access-control protocols known not to work for a document (on this platform).
 */
public enum AccessControlLimitation {
    /**
     * UNKNOWN means not determined. NONE means no protocol is known to fail.
     */
    UNKNOWN,
    NONE,
    NO_BAC,
    NO_PACE
}
