/*
 * Possible answers on a document's chip: supported, unsupported, no chip, or unknown.
 */
package com.pelmelin.core.results;

public enum NFCChipSupport {
    SUPPORTED,
    UNSUPPORTED,
    NO_NFC_CHIP,
    UNKNOWN
}
