package app.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import z7.b_2;

/**
 * Rebuilds a ProviderData from numbered parcel fields; strings left unset stay null and isNewUser
 * defaults to false.
 */
public final class ProviderDataCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.M(parcel);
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
            int header = b_2.D(parcel);
            switch (b_2.v(header)) {
                case 1:
                    userId = b_2.p(parcel, header);
                    break;
                case 2:
                    phoneNumber = b_2.p(parcel, header);
                    break;
                case 3:
                    photoUrl = b_2.p(parcel, header);
                    break;
                case 4:
                    displayName = b_2.p(parcel, header);
                    break;
                case 5:
                    email = b_2.p(parcel, header);
                    break;
                case 6:
                    serverUserInfo = b_2.p(parcel, header);
                    break;
                case 7:
                    isNewUser = b_2.w(parcel, header);
                    break;
                case 8:
                    raw = b_2.p(parcel, header);
                    break;
                // Unknown field numbers are skipped over so that extra fields do not break
                // reading.
                default:
                    b_2.L(parcel, header);
                    break;
            }
        }
        b_2.u(parcel, end);
        // The constructor takes email and displayName before photoUrl, which is not the order of
        // field numbers 3 to 5.
        return new ProviderData(userId, phoneNumber, email, displayName, photoUrl, serverUserInfo, isNewUser, raw);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ProviderData[size];
    }
}
