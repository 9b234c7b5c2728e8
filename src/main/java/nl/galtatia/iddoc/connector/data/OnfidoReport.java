/*
 * Carries an Onfido report's status and result as an immutable Parcelable. The parcel layout is
 * status then result, shared by writeToParcel and the private constructor.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

public class OnfidoReport implements Parcelable {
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
        // Must stay in step with the reads in the private constructor, otherwise the two strings
        // arrive swapped.
        dest.writeString(status);
        dest.writeString(result);
    }

    public static final Creator<OnfidoReport> CREATOR = new Creator<OnfidoReport>() {
        @Override
        public OnfidoReport createFromParcel(Parcel source) {
            return new OnfidoReport(source);
        }

        @Override
        public OnfidoReport[] newArray(int size) {
            return new OnfidoReport[size];
        }
    };

    public OnfidoReport(String status, String result) {
        this.status = status;
        this.result = result;
    }

    /**
     * Reached only from CREATOR; a null string written for either field comes back as null.
     */
    private OnfidoReport(Parcel source) {
        status = source.readString();
        result = source.readString();
    }
}
