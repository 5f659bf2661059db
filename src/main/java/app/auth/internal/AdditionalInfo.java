/*
 * Moves what a sign-in reports besides the user through a Parcel in SafeParcel form. writeToParcel
 * writes a header and then the provider id, raw user info and new-user flag under their field
 * numbers. The CREATOR reads the fields back by number, in any order, and passes them to the
 * constructor. The writer and the reader must keep the same numbering, or values land in the wrong
 * field.
 */
package app.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * What a sign-in reports besides the user: the provider used, its raw profile JSON and whether the
 * user is new (parcel fields 1 to 3).
 */
public final class AdditionalInfo extends AbstractSafeParcelable {

    public static final Parcelable.Creator<AdditionalInfo> CREATOR = new Parcelable.Creator<AdditionalInfo>() {
        @Override
        public AdditionalInfo createFromParcel(Parcel parcel) {
            // validateObjectHeader returns the parcel position where this object ends; the loop
            // reads field after field until it gets there.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            String providerId = null;
            String rawUserInfo = null;
            // A field absent from the parcel keeps this default: null for the strings, false for
            // the flag.
            boolean newUser = false;
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        providerId = SafeParcelReader.createString(parcel, header);
                        break;
                    case 2:
                        rawUserInfo = SafeParcelReader.createString(parcel, header);
                        break;
                    case 3:
                        newUser = SafeParcelReader.readBoolean(parcel, header);
                        break;
                    default:
                        // An unknown field number is skipped by its length, so a parcel holding
                        // extra fields still reads.
                        SafeParcelReader.skipUnknownField(parcel, header);
                        break;
                }
            }
            // Checks that reading stopped exactly at the object's end before the object is built.
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new AdditionalInfo(providerId, rawUserInfo, newUser);
        }

        @Override
        public AdditionalInfo[] newArray(int size) {
            return new AdditionalInfo[size];
        }
    };
    private final String providerId;
    private final String rawUserInfo;
    private final boolean newUser;

    public AdditionalInfo(String providerId, String rawUserInfo, boolean newUser) {
        this.providerId = providerId;
        this.rawUserInfo = rawUserInfo;
        this.newUser = newUser;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // With false, a null string writes nothing, and the reader leaves it null.
        SafeParcelWriter.writeString(parcel, 1, providerId, false);
        SafeParcelWriter.writeString(parcel, 2, rawUserInfo, false);
        // The boolean is always written, so false and absent read the same.
        SafeParcelWriter.writeBoolean(parcel, 3, newUser);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
