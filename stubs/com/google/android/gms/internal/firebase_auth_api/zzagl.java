// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no reachable registry serves: its cached token state (the real package is com.google.android.gms.internal.firebase-auth-api, a name Java cannot write), parcelable.
package com.google.android.gms.internal.firebase_auth_api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class zzagl implements Parcelable {
    public static final Creator<zzagl> CREATOR = new Creator<zzagl>() {
        @Override
        public zzagl createFromParcel(Parcel in) {
            return new zzagl(in.readString(), in.readString());
        }

        @Override
        public zzagl[] newArray(int size) {
            return new zzagl[size];
        }
    };
    private final String refreshToken;
    private final String accessToken;

    public zzagl(String refreshToken, String accessToken) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
    }

    /** The access token (an id token JWT). */
    public String zzc() {
        return accessToken;
    }

    /** Both tokens as JSON. */
    public String zzf() {
        try {
            return new JSONObject().put("refresh_token", refreshToken).put("access_token", accessToken).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(refreshToken);
        out.writeString(accessToken);
    }
}
