package nl.galtatia.mrtd.model;

/**
 * Access-control protocols run against the chip.
 */
public enum AccessControlType {
    /**
     * BAP is the driving-licence counterpart of BAC, keyed from the SAI string.
     */
    BAC,
    BAP,
    PACE,
    TA,
    UNKNOWN
}
