package nl.galtatia.logging.data;

/**
 * NFC technologies a tag reported.
 */
public enum ChipType {
    /**
     * Gson writes an enum by its constant name by default, so renaming a constant changes the
     * logged value.
     */
    ISO_DEP,
    MIFARE_CLASSIC,
    MIFARE_ULTRA_LIGHT,
    NDEF,
    NDEF_FORMATABLE,
    NFC_A,
    NFC_B,
    NFC_BARCODE,
    NFC_F,
    NFC_V,
    UNKNOWN
}
