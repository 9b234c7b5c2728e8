/*
 * Adds Parcelable to the mrtd model's VerificationStatus without carrying any of its state.
 * writeToParcel writes nothing and the parcel constructor reads nothing, so an unparceled instance
 * holds only what the parent's default construction sets.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

public class VerificationStatus extends nl.galtatia.mrtd.model.VerificationStatus implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<VerificationStatus> CREATOR = new Parcelable.Creator<VerificationStatus>() {
        @Override
        public VerificationStatus createFromParcel(Parcel source) {
            return new VerificationStatus(source);
        }

        @Override
        public VerificationStatus[] newArray(int size) {
            return new VerificationStatus[size];
        }
    };

    /**
     * Declaring this constructor removes the implicit no-argument one, so instances are created
     * through CREATOR or by subclasses.
     */
    protected VerificationStatus(Parcel source) {
        // Nothing is read from the parcel
    }
}
