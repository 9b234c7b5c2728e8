package nl.galtatia.mrtd.model;

import java.util.List;

/**
 * Content of an ICAO 9303 travel document (passport, ID card).
 */
public class ICAODocumentContent extends DocumentContent {
    /**
     * Only ICAO documents carry a document code. Licences keep an SAI string instead.
     */
    private final String documentCode;

    public ICAODocumentContent(String documentCode, String issuingCountry, String dateOfBirth, String dateOfExpiry,
                               String interpretedDateOfExpiry, List<FaceImage> faceImages, List<Image> signatureImages) {
        super(issuingCountry, dateOfBirth, dateOfExpiry, interpretedDateOfExpiry, faceImages, signatureImages);
        this.documentCode = documentCode;
    }

    /**
     * The MRZ document code, e.g. "P" or "ID".
     */
    public String getDocumentCode() {
        return documentCode;
    }
}
