/*
 * Holds the document number and the birth and expiry dates that together form an NFC access key
 * for a passport or ID card.
 */
package com.pelmelin.core.results;

import com.pelmelin.core.configuration.DocumentType;

/**
 * Access Key for the ICAO Chip of the document
 *
 * @see DocumentType#PASSPORT
 * @see DocumentType#ID_CARD
 */
public class ICAONFCAccessKey extends NFCAccessKey {

    private final String documentNumber;
    private final String dateOfBirth;
    private final String dateOfExpiry;

    public ICAONFCAccessKey(final String documentNumber, final String dateOfBirth, final String dateOfExpiry, final DocumentType documentType) {
        super(documentType);

        // A driver's license is rejected here, unlike in CANNFCAccessKey, and a null type throws
        // as well.
        if (documentType != DocumentType.PASSPORT && documentType != DocumentType.ID_CARD)
            throw new IllegalArgumentException("Not allowed document type: " + documentType);

        // The values are stored exactly as given, with no format or null check.
        this.documentNumber = documentNumber;
        this.dateOfBirth = dateOfBirth;
        this.dateOfExpiry = dateOfExpiry;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }
}
