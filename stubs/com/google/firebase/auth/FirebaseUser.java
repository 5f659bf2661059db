// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no reachable registry serves: the signed-in user's type, with the members the project's implementation overrides.
package com.google.firebase.auth;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.internal.firebase_auth_api.zzagl;
import com.google.firebase.FirebaseApp;

import java.util.List;

public abstract class FirebaseUser extends AbstractSafeParcelable implements UserInfo {
    public abstract FirebaseUserMetadata getMetadata();

    public abstract MultiFactor getMultiFactor();

    public abstract List<? extends UserInfo> getProviderData();

    public abstract String getTenantId();

    public abstract boolean isAnonymous();

    /** Replaces the user's provider entries. */
    public abstract FirebaseUser zza(List<? extends UserInfo> providerData);

    /** The app the user belongs to. */
    public abstract FirebaseApp zza();

    /** Stores the user's token. */
    public abstract void zza(zzagl token);

    /** Marks the user as not anonymous. */
    public abstract FirebaseUser zzb();

    /** Stores the user's passkeys. */
    public abstract void zzb(List<zzan> passkeys);

    /** The stored token. */
    public abstract zzagl zzc();

    /** Stores the enrolled second factors. */
    public abstract void zzc(List<MultiFactorInfo> factors);

    /** The access token. */
    public abstract String zzd();

    /** The token as JSON. */
    public abstract String zze();

    /** The stored passkeys. */
    public abstract List<zzan> zzf();

    /** The ids of the user's providers other than "firebase". */
    public abstract List<String> zzg();
}
