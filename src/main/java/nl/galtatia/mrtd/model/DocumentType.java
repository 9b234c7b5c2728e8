package nl.galtatia.mrtd.model;

/**
 * Kind of chip document: ICAO 9303 travel document or EU driving licence.
 */
public enum DocumentType {
    ICAO_MRTD,
    /**
     * Chosen per read through MRTDConfiguration.setDocumentType.
     */
    EU_EDL
}
