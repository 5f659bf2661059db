/*
 * Rebuilds a sign-in result from a parcel holding up to three nested objects, each decoded by its
 * own type's CREATOR; any field that is absent stays null in the result.
 */
package app.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        FirebaseUserImpl firebaseUser = null;
        AdditionalInfo additionalUserInfo = null;
        com.google.firebase.auth.zze authCredential = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    // The nested bytes are handed to FirebaseUserImpl's CREATOR, so that class's
                    // field layout decides how field 1 is read.
                    firebaseUser = SafeParcelReader.createParcelable(parcel, header, FirebaseUserImpl.CREATOR);
                    break;
                case 2:
                    additionalUserInfo = SafeParcelReader.createParcelable(parcel, header, AdditionalInfo.CREATOR);
                    break;
                case 3:
                    authCredential = SafeParcelReader.createParcelable(parcel, header, com.google.firebase.auth.zze.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if the read position does not land exactly on end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInResult(firebaseUser, additionalUserInfo, authCredential);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResult[size];
    }
}
