package nl.galtatia.mrtd.model;

/**
 * Whether a document type has an NFC chip the SDK can read.
 */
public enum NFCChipSupport {
    UNKNOWN,
    SUPPORTED,
    UNSUPPORTED,
    /**
     * Unlike UNSUPPORTED, the document has no chip at all to try.
     */
    NO_NFC_CHIP
}
