package nl.galtatia.mrtd.model;

/**
 * MRZ layouts: ICAO 9303 TD1 (3 x 30), TD2 (2 x 36), TD3 (2 x 44), visas MRV-A and MRV-B, and
 * the single-line driving licence MRZ.
 */
public enum MRZType {
    TD1,
    TD2,
    TD3,
    MRV_A,
    MRV_B,
    /**
     * A single line, whose content is the SAI string held by EDLDocumentContent.
     */
    EDL
}
