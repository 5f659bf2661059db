// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no reachable registry serves: a user's profile as one identity provider reports it.
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getUid();

    String getProviderId();

    String getDisplayName();

    Uri getPhotoUrl();

    String getEmail();

    String getPhoneNumber();

    boolean isEmailVerified();
}
