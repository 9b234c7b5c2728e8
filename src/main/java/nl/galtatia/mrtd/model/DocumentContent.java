package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.List;

/**
 * The identity content interpreted from a document's chip.
 */
public class DocumentContent implements Serializable {
    private final String issuingCountry;
    private final String dateOfBirth;
    /**
     * Raw chip format. Use interpretedDateOfExpiry when the century must be known.
     */
    private final String dateOfExpiry;
    private final String interpretedDateOfExpiry;
    /**
     * Lists are held as given, not copied. A caller that changes a list changes it here too.
     */
    private final List<FaceImage> faceImages;
    private final List<Image> signatureImages;

    /**
     * @param dateOfBirth the date of birth as stored on the chip
     * @param dateOfExpiry the date of expiry as stored on the chip
     * @param interpretedDateOfExpiry the date of expiry as dd.MM.yyyy (with the century resolved)
     */
    public DocumentContent(String issuingCountry, String dateOfBirth, String dateOfExpiry, String interpretedDateOfExpiry,
                           List<FaceImage> faceImages, List<Image> signatureImages) {
        this.issuingCountry = issuingCountry;
        this.dateOfBirth = dateOfBirth;
        this.dateOfExpiry = dateOfExpiry;
        this.interpretedDateOfExpiry = interpretedDateOfExpiry;
        this.faceImages = faceImages;
        this.signatureImages = signatureImages;
    }

    public String getIssuingCountry() {
        return issuingCountry;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    public String getInterpretedDateOfExpiry() {
        return interpretedDateOfExpiry;
    }

    public List<FaceImage> getFaceImages() {
        return faceImages;
    }

    public List<Image> getSignatureImages() {
        return signatureImages;
    }
}
