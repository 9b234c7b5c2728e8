package nl.galtatia.mrtd.model;

/**
 * NFC technologies of a tag, named exactly like the {@code android.nfc.tech} classes (looked up by simple name).
 */
public enum ChipType {
    IsoDep,
    NfcA,
    NfcB,
    NfcF,
    NfcV,
    Ndef,
    NdefFormatable,
    MifareClassic,
    MifareUltralight,
    NfcBarcode,
    /**
     * No android.nfc.tech class has this name, so a lookup by simple name never matches it.
     */
    Unknown
}
