package app.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a ProviderData from numbered parcel fields; strings left unset stay null and isNewUser
 * defaults to false.
 */
public final class ProviderDataCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String userId = null;
        String phoneNumber = null;
        String photoUrl = null;
        String displayName = null;
        String email = null;
        String serverUserInfo = null;
        String raw = null;
        boolean isNewUser = false;
        // Reading stops at the end offset recorded in the header, not at the end of the parcel.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    userId = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    phoneNumber = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    photoUrl = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    displayName = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    email = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    serverUserInfo = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    isNewUser = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 8:
                    raw = SafeParcelReader.createString(parcel, header);
                    break;
                // Unknown field numbers are skipped over so that extra fields do not break
                // reading.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes email and displayName before photoUrl, which is not the order of
        // field numbers 3 to 5.
        return new ProviderData(userId, phoneNumber, email, displayName, photoUrl, serverUserInfo, isNewUser, raw);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ProviderData[size];
    }
}
