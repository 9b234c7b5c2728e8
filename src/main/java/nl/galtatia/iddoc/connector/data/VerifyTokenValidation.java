/*
 * Holds the result of validating a verify token: token, attempts left, whether a frame is
 * available, whether it passed, and a reason. It is an immutable Parcelable. The parcel layout
 * differs from the declaration order: token, attempts, frameAvailable, passed, reason.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

public class VerifyTokenValidation implements Parcelable {
    private final int attemptsLeft;
    private final boolean frameAvailable;
    private final boolean passed;
    private final String reason;
    private final String verifyToken;

    public int getAttemptsLeft() {
        return attemptsLeft;
    }

    public String getReason() {
        return reason;
    }

    public String getVerifyToken() {
        return verifyToken;
    }

    public boolean isFrameAvailable() {
        return frameAvailable;
    }

    public boolean isPassed() {
        return passed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order, not the field or constructor order, is what the private constructor
        // must mirror.
        dest.writeString(verifyToken);
        dest.writeInt(attemptsLeft);
        // Booleans are sent as the strings "true" or "false" and decoded in the constructor with
        // Boolean.parseBoolean.
        dest.writeString(String.valueOf(frameAvailable));
        dest.writeString(String.valueOf(passed));
        dest.writeString(reason);
    }

    public static final Creator<VerifyTokenValidation> CREATOR = new Creator<VerifyTokenValidation>() {
        @Override
        public VerifyTokenValidation createFromParcel(Parcel source) {
            return new VerifyTokenValidation(source);
        }

        @Override
        public VerifyTokenValidation[] newArray(int size) {
            return new VerifyTokenValidation[size];
        }
    };

    public VerifyTokenValidation(String verifyToken, int attemptsLeft, boolean frameAvailable, boolean passed, String reason) {
        this.verifyToken = verifyToken;
        this.attemptsLeft = attemptsLeft;
        this.frameAvailable = frameAvailable;
        this.passed = passed;
        this.reason = reason;
    }

    private VerifyTokenValidation(Parcel source) {
        verifyToken = source.readString();
        attemptsLeft = source.readInt();
        // parseBoolean returns true only for "true", ignoring case; any other text, including
        // null, gives false.
        frameAvailable = Boolean.parseBoolean(source.readString());
        passed = Boolean.parseBoolean(source.readString());
        reason = source.readString();
    }
}
