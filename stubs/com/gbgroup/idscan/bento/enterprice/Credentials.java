// Stand-in for the enterprise back-end client's credentials: the bearer token of the journey calls.
package com.gbgroup.idscan.bento.enterprice;

import android.os.Parcel;
import android.os.Parcelable;

public class Credentials implements Parcelable {
    private String token;

    public Credentials() {
    }

    public Credentials setToken(String token) {
        this.token = token;
        return this;
    }

    public String getToken() {
        return token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
    }

    public static final Creator<Credentials> CREATOR = new Creator<Credentials>() {
        @Override
        public Credentials createFromParcel(Parcel source) {
            return new Credentials().setToken(source.readString());
        }

        @Override
        public Credentials[] newArray(int size) {
            return new Credentials[size];
        }
    };
}
