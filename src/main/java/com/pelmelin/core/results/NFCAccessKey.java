package com.pelmelin.core.results;

import com.pelmelin.core.configuration.DocumentType;

/**
 * Key that opens the document's chip; the subclasses hold the BAC, CAN or BAP data.
 */
public abstract class NFCAccessKey {

    private final DocumentType documentType;

    protected NFCAccessKey(final DocumentType documentType) {
        // The manual input screen copies this type into a corrected ICAO or CAN key.
        this.documentType = documentType;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }
}
