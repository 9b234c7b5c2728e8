package com.pelmelin.core.configuration;

/**
 * Document type of an NFC access key.
 */
public enum DocumentType {
    /**
     * Coarser than InternalDocumentType, which the screens use.
     */
    PASSPORT,
    ID_CARD,
    DRIVERS_LICENSE,
    VISA
}
