package nl.galtatia.mrtd.model;

/**
 * Where on the document the chip is best read.
 */
public enum NFCReadLocation {
    /**
     * Passport constants name a page and a height; ID_MIDDLE and DL_MIDDLE name a height only.
     */
    PASSPORT_FRONT_LOW,
    PASSPORT_FRONT_MIDDLE,
    PASSPORT_INNER_BACK_MIDDLE,
    ID_MIDDLE,
    DL_MIDDLE
}
