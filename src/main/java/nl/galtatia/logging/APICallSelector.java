package nl.galtatia.logging;

/**
 * The back-end calls whose timing is logged under api.metadata.
 */
public enum APICallSelector {
    /**
     * The order of the constants sets their ordinals, so new ones go at the end to keep existing
     * ordinals.
     */
    METADATA_GET_DOCUMENT_INFO,
    METADATA_GET_DEVICE_INFO
}
