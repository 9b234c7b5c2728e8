/*
 * Holds a verify session's id, token, risk profile and remaining attempts as an immutable
 * Parcelable. writeToParcel and the private constructor share one layout: three strings, then an
 * int.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

public class VerifyToken implements Parcelable {
    private final String sessionId;
    private final String verifyToken;
    private final String riskProfile;
    /**
     * Stored as given; no bounds check is applied.
     */
    private final int attemptsLeft;

    public int getAttemptsLeft() {
        return attemptsLeft;
    }

    public String getRiskProfile() {
        return riskProfile;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getVerifyToken() {
        return verifyToken;
    }

    @Override
    public String toString() {
        // Leaves out sessionId but includes the token value itself, so printing this object prints
        // the token.
        return "VerifyToken{" +
                "verifyToken='" + verifyToken + '\'' +
                ", riskProfile='" + riskProfile + '\'' +
                ", attemptsLeft=" + attemptsLeft +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(verifyToken);
        dest.writeString(riskProfile);
        // The int goes last; the private constructor reads it last after the three strings.
        dest.writeInt(attemptsLeft);
    }

    public static final Creator<VerifyToken> CREATOR = new Creator<VerifyToken>() {
        @Override
        public VerifyToken createFromParcel(Parcel source) {
            return new VerifyToken(source);
        }

        @Override
        public VerifyToken[] newArray(int size) {
            return new VerifyToken[size];
        }
    };

    public VerifyToken(String sessionId, String verifyToken, String riskProfile, int attemptsLeft) {
        this.sessionId = sessionId;
        this.verifyToken = verifyToken;
        this.riskProfile = riskProfile;
        this.attemptsLeft = attemptsLeft;
    }

    /**
     * Reads in exactly the order writeToParcel wrote; moving any read would put the wrong string
     * into the wrong field.
     */
    private VerifyToken(Parcel source) {
        sessionId = source.readString();
        verifyToken = source.readString();
        riskProfile = source.readString();
        attemptsLeft = source.readInt();
    }
}
