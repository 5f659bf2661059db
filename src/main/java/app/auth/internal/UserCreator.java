/*
 * Parses a FirebaseUserImpl from SafeParcel form. The object header gives the end position, and
 * each field header's number picks how that field is read. Nested objects are built by their own
 * CREATORs: ProviderData, UserMetadata, EnrollmentList, zzagl, zze and zzan. The values then go by
 * position into the FirebaseUserImpl constructor.
 */
package app.auth.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.firebase_auth_api.zzagl;
import com.google.firebase.auth.zzan;
import com.google.firebase.auth.zze;

import java.util.List;

/**
 * Rebuilds a FirebaseUserImpl from the numbered fields its writeToParcel writes (1 to 13); absent
 * fields stay null or false.
 */
final class UserCreator implements Parcelable.Creator<FirebaseUserImpl> {

    @Override
    public FirebaseUserImpl createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        zzagl token = null;
        ProviderData primaryProvider = null;
        String appName = null;
        String className = null;
        List<ProviderData> providerData = null;
        List<String> providerIds = null;
        String version = null;
        // A Boolean object, so an absent field 8 stays null and can be told apart from false.
        Boolean anonymousFlag = null;
        UserMetadata metadata = null;
        // A primitive: a missing field 10 reads as false.
        boolean newUser = false;
        zze oAuthCredential = null;
        EnrollmentList enrollments = null;
        List<zzan> passkeys = null;
        // Fields may come in any order; each header carries its number and length.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: token = SafeParcelReader.createParcelable(parcel, header, zzagl.CREATOR); break;
                case 2: primaryProvider = SafeParcelReader.createParcelable(parcel, header, ProviderData.CREATOR); break;
                case 3: appName = SafeParcelReader.createString(parcel, header); break;
                case 4: className = SafeParcelReader.createString(parcel, header); break;
                // Each list element is rebuilt with ProviderData.CREATOR.
                case 5: providerData = SafeParcelReader.createTypedList(parcel, header, ProviderData.CREATOR); break;
                case 6: providerIds = SafeParcelReader.createStringList(parcel, header); break;
                case 7: version = SafeParcelReader.createString(parcel, header); break;
                case 8: anonymousFlag = SafeParcelReader.readBooleanObject(parcel, header); break;
                case 9: metadata = SafeParcelReader.createParcelable(parcel, header, UserMetadata.CREATOR); break;
                case 10: newUser = SafeParcelReader.readBoolean(parcel, header); break;
                case 11: oAuthCredential = SafeParcelReader.createParcelable(parcel, header, zze.CREATOR); break;
                case 12: enrollments = SafeParcelReader.createParcelable(parcel, header, EnrollmentList.CREATOR); break;
                case 13: passkeys = SafeParcelReader.createTypedList(parcel, header, zzan.CREATOR); break;
                // Unknown numbers are skipped by their length, so a parcel holding extra fields
                // still reads.
                default: SafeParcelReader.skipUnknownField(parcel, header); break;
            }
        }
        // Checks that reading stopped exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Argument order must match the constructor, not the field numbers; swapping two string
        // arguments would not fail to compile.
        return new FirebaseUserImpl(token, primaryProvider, appName, className, providerData, providerIds, version, anonymousFlag, metadata, newUser, oAuthCredential, enrollments, passkeys);
    }

    @Override
    public FirebaseUserImpl[] newArray(int size) {
        return new FirebaseUserImpl[size];
    }
}
