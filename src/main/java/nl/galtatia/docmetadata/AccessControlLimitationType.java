package nl.galtatia.docmetadata;

/**
 * Access-control protocols a document version (or a phone with it) cannot use.
 */
public enum AccessControlLimitationType {
    /**
     * NONE: no protocol is excluded; NO_BAC and NO_PACE each exclude one.
     */
    UNKNOWN, NONE, NO_BAC, NO_PACE
}
