/*
 * Carries a Veriff decision, a status string and a verification status string, as an immutable
 * Parcelable. Both values are written and read in the same order: status, then verificationStatus.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

public class VeriffDecision implements Parcelable {
    private final String status;
    private final String verificationStatus;

    public String getStatus() {
        return status;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the reads in the private constructor; both values are strings, so a
        // mismatch would silently swap them.
        dest.writeString(status);
        dest.writeString(verificationStatus);
    }

    public static final Creator<VeriffDecision> CREATOR = new Creator<VeriffDecision>() {
        @Override
        public VeriffDecision createFromParcel(Parcel source) {
            return new VeriffDecision(source);
        }

        @Override
        public VeriffDecision[] newArray(int size) {
            return new VeriffDecision[size];
        }
    };

    /**
     * Values are stored as given; null is accepted for either.
     */
    public VeriffDecision(String status, String verificationStatus) {
        this.status = status;
        this.verificationStatus = verificationStatus;
    }

    /**
     * Used only by CREATOR to rebuild a decision from the two strings written by writeToParcel.
     */
    private VeriffDecision(Parcel source) {
        status = source.readString();
        verificationStatus = source.readString();
    }
}
