/*
 * Carries an Onfido check's status and result as an immutable Parcelable. writeToParcel and the
 * private Parcel constructor share one layout: status first, then result.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

public class OnfidoCheck implements Parcelable {
    private final String status;
    private final String result;

    public String getResult() {
        return result;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the private constructor's reads; swapping one side would swap
        // status and result for the receiver.
        dest.writeString(status);
        dest.writeString(result);
    }

    public static final Creator<OnfidoCheck> CREATOR = new Creator<OnfidoCheck>() {
        @Override
        public OnfidoCheck createFromParcel(Parcel source) {
            return new OnfidoCheck(source);
        }

        @Override
        public OnfidoCheck[] newArray(int size) {
            return new OnfidoCheck[size];
        }
    };

    public OnfidoCheck(String status, String result) {
        this.status = status;
        this.result = result;
    }

    /**
     * Used only through CREATOR; reads the two strings in the order writeToParcel wrote them.
     */
    private OnfidoCheck(Parcel source) {
        status = source.readString();
        result = source.readString();
    }
}
