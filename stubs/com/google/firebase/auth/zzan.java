// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no reachable registry serves: a user's enrolled passkey entry, parcelable; it carries no data the project reads.
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzan implements Parcelable {
    public static final Creator<zzan> CREATOR = new Creator<zzan>() {
        @Override
        public zzan createFromParcel(Parcel in) {
            return new zzan();
        }

        @Override
        public zzan[] newArray(int size) {
            return new zzan[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
