/*
 * Holds one provider's profile of a user as fixed strings plus a verified flag. It serves them
 * through the UserInfo getters and writes them as SafeParcel fields 1 to 8. The parcel numbering
 * differs from the constructor order: display name is field 3, phone 4 and email 5, while the
 * constructor takes email, phone and then display name. A reader must map by field number, not by
 * position.
 */
package app.auth.internal;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.firebase.auth.UserInfo;

/**
 * One identity provider's view of the user. Fields are written under the numbers ProviderDataCreator
 * reads back into the same constructor arguments.
 */
public final class ProviderData extends AbstractSafeParcelable implements UserInfo {

    public static final Parcelable.Creator<ProviderData> CREATOR = new ProviderDataCreator();
    private final String uid;
    private final String providerId;
    private final String email;
    private final String phoneNumber;
    private final String displayName;
    private final String photoUrl;
    private final boolean emailVerified;
    private final String rawUserInfo;

    /**
     * Argument order is uid, provider, email, phone, display name, photo, verified, raw info; it
     * differs from the parcel field order.
     */
    public ProviderData(String uid, String providerId, String email, String phoneNumber, String displayName, String photoUrl, boolean emailVerified, String rawUserInfo) {
        this.uid = uid;
        this.providerId = providerId;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.emailVerified = emailVerified;
        this.rawUserInfo = rawUserInfo;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return providerId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Uri getPhotoUrl() {
        // The photo is stored as a string; each call parses a new Uri, and null stays null.
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public boolean isEmailVerified() {
        return emailVerified;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Passing false leaves out a null string, so the reader keeps null for it.
        SafeParcelWriter.writeString(parcel, 1, uid, false);
        SafeParcelWriter.writeString(parcel, 2, providerId, false);
        // Field 3 is the display name, not the email, even though email comes third in the
        // constructor.
        SafeParcelWriter.writeString(parcel, 3, displayName, false);
        SafeParcelWriter.writeString(parcel, 4, phoneNumber, false);
        SafeParcelWriter.writeString(parcel, 5, email, false);
        SafeParcelWriter.writeString(parcel, 6, photoUrl, false);
        SafeParcelWriter.writeBoolean(parcel, 7, emailVerified);
        SafeParcelWriter.writeString(parcel, 8, rawUserInfo, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
