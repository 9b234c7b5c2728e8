package com.pelmelin.core.configuration;

/**
 * Document type as the screens use it; finer than {@link DocumentType}.
 */
public enum InternalDocumentType {
    /**
     * AnimationTopic picks images, texts and preference keys per value.
     */
    PASSPORT,
    VISA,
    ID_CARD,
    DRIVERS_LICENSE,
    DRIVERS_LICENSE_FRA,
    CNIS,
    VEHICLE_REGISTRATION
}
