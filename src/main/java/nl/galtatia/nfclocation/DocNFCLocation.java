package nl.galtatia.nfclocation;

/**
 * Where the NFC chip sits on a document.
 */
public enum DocNFCLocation {
    /**
     * A passport at PASSPORT_INNER_BACK_MIDDLE gets one instruction page fewer than at
     * PASSPORT_FRONT_MIDDLE.
     */
    PASSPORT_FRONT_LOW, PASSPORT_FRONT_MIDDLE, PASSPORT_INNER_BACK_MIDDLE, ID_CARD, EDL
}
