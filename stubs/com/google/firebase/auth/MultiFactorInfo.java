// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no reachable registry serves: one enrolled second factor (no member is called here).
package com.google.firebase.auth;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class MultiFactorInfo extends AbstractSafeParcelable {
}
