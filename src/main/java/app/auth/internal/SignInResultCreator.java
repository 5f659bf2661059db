package app.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import z7.b_2;

/**
 * Rebuilds a SignInResult from a parcel written as numbered fields; any field that is absent stays
 * null.
 */
public final class SignInResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.M(parcel);
        FirebaseUserImpl firebaseUser = null;
        AdditionalInfo additionalUserInfo = null;
        com.google.firebase.auth.C0_2 authCredential = null;
        // Fields may arrive in any order, so each is picked out by its number until the recorded
        // end is reached.
        while (parcel.dataPosition() < end) {
            int header = b_2.D(parcel);
            switch (b_2.v(header)) {
                case 1:
                    firebaseUser = b_2.o(parcel, header, FirebaseUserImpl.CREATOR);
                    break;
                case 2:
                    additionalUserInfo = b_2.o(parcel, header, AdditionalInfo.CREATOR);
                    break;
                case 3:
                    authCredential = b_2.o(parcel, header, com.google.firebase.auth.C0_2.CREATOR);
                    break;
                // Unknown field numbers are skipped, so a parcel carrying extra fields still
                // reads.
                default:
                    b_2.L(parcel, header);
                    break;
            }
        }
        b_2.u(parcel, end);
        return new SignInResult(firebaseUser, additionalUserInfo, authCredential);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResult[size];
    }
}
