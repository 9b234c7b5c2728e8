package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The identity data of a session merged from its sources (chip, server).
 */
public class ConsolidatedIdentityData implements Serializable {
    private String dateOfBirth;
    private String dateOfExpiry;

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    public void setDateOfExpiry(String dateOfExpiry) {
        this.dateOfExpiry = dateOfExpiry;
    }
}
