// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no reachable registry serves: a user's sign-in times, parcelable (no member is called here).
package com.google.firebase.auth;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public interface FirebaseUserMetadata extends SafeParcelable {
}
