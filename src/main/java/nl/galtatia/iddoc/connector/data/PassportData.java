/*
 * Mutable holder for the identity fields of a document plus a VerificationStatus, made Parcelable.
 * All eleven text fields are plain strings set and returned as given, with no parsing or format
 * check. writeToParcel and CREATOR must agree on one layout: the eleven strings in a fixed order,
 * then the nested VerificationStatus.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PassportData implements Parcelable {
    private String nameOfHolder;
    private String primaryIdentifier;
    private String secondaryIdentifier;
    private String dateOfBirth;
    private String dateOfExpiry;
    private String issuingCountry;
    private String nationality;
    private String documentNumber;
    private String documentCode;
    private String personalNumber;
    private String gender;
    /**
     * Sent as a nested parcelable; it may be null.
     */
    private VerificationStatus verificationStatus;

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    public String getDocumentCode() {
        return documentCode;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getGender() {
        return gender;
    }

    public String getIssuingCountry() {
        return issuingCountry;
    }

    public String getNameOfHolder() {
        return nameOfHolder;
    }

    public String getNationality() {
        return nationality;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public String getPrimaryIdentifier() {
        return primaryIdentifier;
    }

    public String getSecondaryIdentifier() {
        return secondaryIdentifier;
    }

    public VerificationStatus getVerificationStatus() {
        return verificationStatus;
    }

    /**
     * Stored as given; no date format is checked here.
     */
    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setDateOfExpiry(String dateOfExpiry) {
        this.dateOfExpiry = dateOfExpiry;
    }

    public void setDocumentCode(String documentCode) {
        this.documentCode = documentCode;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setIssuingCountry(String issuingCountry) {
        this.issuingCountry = issuingCountry;
    }

    public void setNameOfHolder(String nameOfHolder) {
        this.nameOfHolder = nameOfHolder;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setPersonalNumber(String personalNumber) {
        this.personalNumber = personalNumber;
    }

    public void setPrimaryIdentifier(String primaryIdentifier) {
        this.primaryIdentifier = primaryIdentifier;
    }

    public void setSecondaryIdentifier(String secondaryIdentifier) {
        this.secondaryIdentifier = secondaryIdentifier;
    }

    public void setVerificationStatus(VerificationStatus verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout. The nth value written must be the nth read in
        // createFromParcel, so a new field has to be added at the same position in both places.
        dest.writeString(nameOfHolder);
        dest.writeString(primaryIdentifier);
        dest.writeString(secondaryIdentifier);
        dest.writeString(dateOfBirth);
        dest.writeString(dateOfExpiry);
        dest.writeString(issuingCountry);
        dest.writeString(nationality);
        dest.writeString(documentNumber);
        dest.writeString(documentCode);
        dest.writeString(personalNumber);
        dest.writeString(gender);
        // Its class writes no fields, so after a round trip the receiver gets a fresh
        // VerificationStatus rather than this object's state.
        dest.writeParcelable(verificationStatus, flags);
    }

    public static final Creator<PassportData> CREATOR = new Creator<PassportData>() {
        public PassportData createFromParcel(Parcel in) {
            // Uses the implicit no-argument constructor and assigns fields directly, so the
            // setters are not run during unparceling.
            PassportData data = new PassportData();

            data.nameOfHolder = in.readString();
            data.primaryIdentifier = in.readString();
            data.secondaryIdentifier = in.readString();
            data.dateOfBirth = in.readString();
            data.dateOfExpiry = in.readString();
            data.issuingCountry = in.readString();
            data.nationality = in.readString();
            data.documentNumber = in.readString();
            data.documentCode = in.readString();
            data.personalNumber = in.readString();
            data.gender = in.readString();
            // The anonymous Creator's class loader is used to find VerificationStatus's CREATOR.
            data.verificationStatus = in.readParcelable(getClass().getClassLoader());

            return data;
        }

        public PassportData[] newArray(int size) {
            return new PassportData[size];
        }
    };
}
