package nl.galtatia.mrtd.model;

import java.util.List;

/**
 * Content of an EU driving licence (ISO/IEC 18013).
 */
public class EDLDocumentContent extends DocumentContent {
    /**
     * Only licences carry an SAI. ICAO content keeps the MRZ document code instead.
     */
    private final String saiString;

    public EDLDocumentContent(String saiString, String issuingCountry, String dateOfBirth, String dateOfExpiry,
                              String interpretedDateOfExpiry, List<FaceImage> faceImages, List<Image> signatureImages) {
        super(issuingCountry, dateOfBirth, dateOfExpiry, interpretedDateOfExpiry, faceImages, signatureImages);
        this.saiString = saiString;
    }

    /**
     * The scanning area identifier (the licence's MRZ line) used for BAP, e.g. "D1NLD2...".
     */
    public String getSAIString() {
        return saiString;
    }
}
