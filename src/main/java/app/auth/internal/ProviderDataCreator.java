/*
 * Reads one provider entry from a parcel by looping over self-describing fields until it reaches
 * the end offset recorded in the object header.
 */
package app.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a ProviderData from numbered parcel fields; strings left unset stay null and emailVerified
 * defaults to false.
 */
public final class ProviderDataCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is the absolute parcel position where this object's fields stop, and the loop below
        // must not read past it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String uid = null;
        String providerId = null;
        String displayName = null;
        String phoneNumber = null;
        String email = null;
        String photoUrl = null;
        String rawUserInfo = null;
        boolean emailVerified = false;
        // Fields may arrive in any order; if an id appears twice, the later value overwrites the
        // earlier one.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    uid = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    providerId = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    displayName = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    phoneNumber = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    email = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    photoUrl = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    emailVerified = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 8:
                    rawUserInfo = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Ids outside 1 to 8 are skipped by their recorded size, so extra fields from
                    // a writer that has more fields do not stop the read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if reading ended anywhere other than exactly at end, which catches a field size
        // that disagrees with the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes email and phoneNumber before displayName, which is not the order of
        // field numbers 3 to 5.
        return new ProviderData(uid, providerId, email, phoneNumber, displayName, photoUrl, emailVerified, rawUserInfo);
    }

    @Override
    public final Object[] newArray(int size) {
        // Array factory required by Parcelable.Creator; the elements start as null.
        return new ProviderData[size];
    }
}
