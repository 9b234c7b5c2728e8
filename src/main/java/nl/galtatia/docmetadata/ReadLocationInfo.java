package nl.galtatia.docmetadata;

/**
 * Where the chip sits on a document version.
 */
public enum ReadLocationInfo {
    /**
     * Names must match the metadata location field exactly, because valueOf is case-sensitive.
     */
    PASSPORT_FRONT_LOW, PASSPORT_FRONT_MIDDLE, PASSPORT_INNER_BACK_MIDDLE, ID_MIDDLE, DL_MIDDLE
}
