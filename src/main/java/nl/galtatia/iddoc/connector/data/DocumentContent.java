/*
 * Wraps one PassportData so it can cross an Android Parcel boundary. writeToParcel stores it as a
 * nested parcelable, and CREATOR rebuilds the wrapper by reading it back.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DocumentContent implements Parcelable {
    private PassportData passportData;

    public PassportData getDocumentContent() {
        return passportData;
    }

    public void setDocumentContent(PassportData passportData) {
        this.passportData = passportData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null passportData is allowed; Parcel writes a null marker, and readParcelable later
        // returns null.
        dest.writeParcelable(passportData, flags);
    }

    public static final Parcelable.Creator<DocumentContent> CREATOR = new Parcelable.Creator<DocumentContent>() {
        public DocumentContent createFromParcel(Parcel in) {
            DocumentContent documentContent = new DocumentContent();
            // getClass() here is the anonymous Creator, whose class loader is used to find
            // PassportData's CREATOR.
            documentContent.passportData = in.readParcelable(getClass().getClassLoader());
            return documentContent;
        }

        public DocumentContent[] newArray(int size) {
            return new DocumentContent[size];
        }
    };
}
