/*
 * Bundles the user, the provider's additional info and the credential of a sign-in for a Parcel.
 * writeToParcel nests each as its own parcelable under fields 1 to 3.
 */
package app.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.firebase.auth.zze;

/**
 * The outcome of a sign-in: the user, what the provider reported and its credential, as the parcel
 * fields 1 to 3 SignInResultCreator reads.
 */
public final class SignInResult extends AbstractSafeParcelable {

    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
    private final FirebaseUserImpl user;
    private final AdditionalInfo additionalUserInfo;
    private final zze credential;

    public SignInResult(FirebaseUserImpl user, AdditionalInfo additionalUserInfo, zze credential) {
        this.user = user;
        this.additionalUserInfo = additionalUserInfo;
        this.credential = credential;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // The caller's flags are passed on to each nested writeToParcel; with false, a null member
        // writes nothing and the reader keeps it null.
        SafeParcelWriter.writeParcelable(parcel, 1, user, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 2, additionalUserInfo, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 3, credential, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
