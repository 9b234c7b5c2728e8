package nl.galtatia.docmetadata;

/**
 * Whether a document version has a chip the reader supports.
 */
public enum SupportType {
    /**
     * Parsed from the chip field; an empty field gives null, not UNKNOWN.
     */
    UNKNOWN, SUPPORTED, UNSUPPORTED, NO_CHIP
}
