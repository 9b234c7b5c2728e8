/*
 * Immutable, serializable value holding the four fields that identify an ICAO document in an info
 * request: document code, issuing country, birth date and expiry date. The dates are plain
 * strings, so no format is checked or normalised here. equals and hashCode compare and hash all
 * four fields.
 */
package nl.galtatia.iddoc.connector.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * Document info data to be posted when requesting document info for a given ICAO document
 */
@SuppressWarnings("unused")
public class ICAODocumentInfoRequest implements Serializable {
    private final String documentCode;
    private final String issuingCountry;
    private final String dateOfBirth;
    private final String dateOfExpiry;

    /**
     * Values are stored as given, with no null or format checks; a request built with nulls still
     * compares and hashes without error.
     */
    public ICAODocumentInfoRequest(String documentCode, String issuingCountry, String dateOfBirth,
                                   String dateOfExpiry) {
        this.documentCode = documentCode;
        this.issuingCountry = issuingCountry;
        this.dateOfBirth = dateOfBirth;
        this.dateOfExpiry = dateOfExpiry;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ICAODocumentInfoRequest request = (ICAODocumentInfoRequest) o;
        // All four fields must match, so two requests that differ only in expiry date are unequal.
        return Objects.equals(documentCode, request.documentCode)
                && Objects.equals(issuingCountry, request.issuingCountry)
                && Objects.equals(dateOfBirth, request.dateOfBirth)
                && Objects.equals(dateOfExpiry, request.dateOfExpiry);
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    public String getDocumentCode() {
        return documentCode;
    }

    public String getIssuingCountry() {
        return issuingCountry;
    }

    @Override
    public int hashCode() {
        return Objects.hash(documentCode, issuingCountry, dateOfBirth, dateOfExpiry);
    }
}
