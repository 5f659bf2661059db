/*
 * Holds a user's last sign-in and creation times and moves them through a Parcel. writeToParcel
 * writes both longs under fields 1 and 2. The CREATOR reads them back by number, and a field
 * missing from the parcel reads as 0.
 */
package app.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.firebase.auth.FirebaseUserMetadata;

/**
 * A user's last sign-in and creation times (milliseconds), as parcel fields 1 and 2.
 */
public final class UserMetadata extends AbstractSafeParcelable implements FirebaseUserMetadata {

    public static final Parcelable.Creator<UserMetadata> CREATOR = new Parcelable.Creator<UserMetadata>() {
        @Override
        public UserMetadata createFromParcel(Parcel parcel) {
            // The returned end position bounds the field loop below.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            // Both times default to 0 when their field is absent.
            long lastSignIn = 0;
            long creation = 0;
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        lastSignIn = SafeParcelReader.readLong(parcel, header);
                        break;
                    case 2:
                        creation = SafeParcelReader.readLong(parcel, header);
                        break;
                    default:
                        // An unknown field number is skipped, so a parcel holding extra fields
                        // still reads.
                        SafeParcelReader.skipUnknownField(parcel, header);
                        break;
                }
            }
            // Checks that reading stopped exactly at the object's end.
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new UserMetadata(lastSignIn, creation);
        }

        @Override
        public UserMetadata[] newArray(int size) {
            return new UserMetadata[size];
        }
    };
    private final long lastSignInTimestamp;
    private final long creationTimestamp;

    public UserMetadata(long lastSignInTimestamp, long creationTimestamp) {
        this.lastSignInTimestamp = lastSignInTimestamp;
        this.creationTimestamp = creationTimestamp;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Longs are always written, so a stored 0 and a missing field read back the same.
        SafeParcelWriter.writeLong(parcel, 1, lastSignInTimestamp);
        SafeParcelWriter.writeLong(parcel, 2, creationTimestamp);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
