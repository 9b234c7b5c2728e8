package com.pelmelin.core.configuration;

/**
 * What is known of the document before the chip is read (normally from the MRZ step). Dates are
 * YYMMDD; the EDL version is set only for EU driving licences.
 */
public class DocumentInfo {

    private final String documentCode;
    private final String issuingCountry;
    private final String dateOfBirth;
    /**
     * The same YYMMDD form as the birth date, e.g. 301231 for 31 December 2030.
     */
    private final String dateOfExpiry;
    private final String edlVersion;

    /**
     * Values are stored as given, unchecked; any of them may be null.
     */
    public DocumentInfo(String documentCode, String issuingCountry, String dateOfBirth, String dateOfExpiry, String edlVersion) {
        this.documentCode = documentCode;
        this.issuingCountry = issuingCountry;
        this.dateOfBirth = dateOfBirth;
        this.dateOfExpiry = dateOfExpiry;
        this.edlVersion = edlVersion;
    }

    public String getDocumentCode() {
        return documentCode;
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

    public String getEDLVersion() {
        return edlVersion;
    }
}
