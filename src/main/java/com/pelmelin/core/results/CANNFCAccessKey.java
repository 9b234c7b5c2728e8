/*
 * Holds a CAN as the NFC access key for a passport, ID card or driver's license.
 */
package com.pelmelin.core.results;

import com.pelmelin.core.configuration.DocumentType;

public class CANNFCAccessKey extends NFCAccessKey {

    private final String can;

    public CANNFCAccessKey(final String can, final DocumentType documentType) {
        super(documentType);

        // A null document type also fails all three comparisons and throws, but only after the
        // superclass constructor has run.
        if (documentType != DocumentType.PASSPORT && documentType != DocumentType.ID_CARD && documentType != DocumentType.DRIVERS_LICENSE)
            throw new IllegalArgumentException("Not allowed document type: " + documentType);

        this.can = can;
    }

    public String getCAN() {
        return can;
    }
}
