package nl.galtatia.logging;

/**
 * Phase of an NFC read that metrics and status words are counted for.
 */
public enum NFCReaderPhase {
    /**
     * These are the same four phases as the metric and status-code lists of the NFC node.
     */
    ACCESS_CONTROL,
    DOCUMENT,
    LDS_BUFFERING,
    VERIFICATION
}
