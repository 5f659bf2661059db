// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no reachable registry serves: its default OAuth credential (a provider id and the tokens that provider returned), parcelable.
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zze implements Parcelable {
    public static final Creator<zze> CREATOR = new Creator<zze>() {
        @Override
        public zze createFromParcel(Parcel in) {
            return new zze(in.readString(), in.readString(), in.readString());
        }

        @Override
        public zze[] newArray(int size) {
            return new zze[size];
        }
    };
    private final String providerId;
    private final String idToken;
    private final String accessToken;

    public zze(String providerId, String idToken, String accessToken) {
        this.providerId = providerId;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(providerId);
        out.writeString(idToken);
        out.writeString(accessToken);
    }
}
