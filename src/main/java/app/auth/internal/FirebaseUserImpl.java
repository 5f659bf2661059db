/*
 * Holds a signed-in user as a parcelable object: a list of provider entries is split into all
 * provider data, the ids of the non-primary providers, and one primary entry whose values back
 * most profile getters. A token object set through zza(zzagl) feeds the tenant lookup and the
 * anonymous check, both of which parse its zzc() value with TokenParser. The anonymous result is
 * cached in a nullable Boolean that zzb() can pin to false. writeToParcel emits thirteen numbered
 * fields and reads several of them through getters, so isAnonymous may compute and store the flag
 * while the user is being written.
 */
package app.auth.internal;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.firebase_auth_api.zzagl;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.MultiFactor;
import com.google.firebase.auth.MultiFactorInfo;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.zzan;
import com.google.firebase.auth.zze;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseUserImpl extends FirebaseUser {

    /**
     * SignInResultCreator uses this reader to decode a user nested as its field 1.
     */
    public static final Parcelable.Creator<FirebaseUserImpl> CREATOR = new UserCreator();
    private String appName;
    private boolean newUser;
    private String className;
    private zze oAuthCredential;
    private List<zzan> passkeys;
    private ProviderData primaryProvider;
    private List<ProviderData> providerData;
    private List<String> providerIds;
    private zzagl token;
    private String version;
    /**
     * Null means the value has not been computed yet; isAnonymous fills it in on demand.
     */
    private Boolean anonymousFlag;
    /**
     * Stays null until zzc(List) sets it, and getEnrolledFactors handles that case.
     */
    private EnrollmentList enrollments;
    private UserMetadata metadata;

    /**
     * The provider list must be non-empty, since zza(List) falls back to its first entry.
     */
    public FirebaseUserImpl(FirebaseApp firebaseApp, List<? extends UserInfo> list) {
        Preconditions.checkNotNull(firebaseApp);
        this.appName = firebaseApp.getName();
        // These two fixed values go out as parcel fields 4 and 7.
        this.className = "com.google.firebase.auth.internal.DefaultFirebaseUser";
        this.version = "2";
        // Sets providerData, providerIds and primaryProvider from the list, so every delegating
        // getter works once the constructor returns.
        this.zza(list);
    }

    /**
     * Assigns each field as given, with no checks and no primary-provider fallback, so a null
     * primaryProvider here makes getUid and the other delegating getters throw.
     */
    FirebaseUserImpl(zzagl token, ProviderData primaryProvider, String appName, String className, List<ProviderData> providerData, List<String> providerIds, String version, Boolean anonymousFlag, UserMetadata metadata, boolean newUser, zze oAuthCredential, EnrollmentList enrollments, List<zzan> passkeys) {
        this.token = token;
        this.primaryProvider = primaryProvider;
        this.appName = appName;
        this.className = className;
        this.providerData = providerData;
        this.providerIds = providerIds;
        this.version = version;
        this.anonymousFlag = anonymousFlag;
        this.metadata = metadata;
        this.newUser = newUser;
        this.oAuthCredential = oAuthCredential;
        this.enrollments = enrollments;
        this.passkeys = passkeys;
    }

    public final void setMetadata(UserMetadata userMetadata) {
        this.metadata = userMetadata;
    }

    public final void setOAuthCredential(zze oAuthCredential) {
        this.oAuthCredential = oAuthCredential;
    }

    public final void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public final zze getOAuthCredential() {
        return this.oAuthCredential;
    }

    public final List<MultiFactorInfo> getEnrolledFactors() {
        EnrollmentList enrollmentList = this.enrollments;
        if (enrollmentList != null) {
            return enrollmentList.getFactors();
        }
        // A new list is built on each call when no enrollments exist, so callers can change it
        // without touching this user.
        return new ArrayList();
    }

    @Override
    public final List<ProviderData> getProviderData() {
        return this.providerData;
    }

    public final boolean isNewUser() {
        return this.newUser;
    }

    /**
     * Like the other delegating getters, this needs zza(List) to have set primaryProvider first.
     */
    @Override
    public String getUid() {
        return this.primaryProvider.getUid();
    }

    @Override
    public FirebaseUserMetadata getMetadata() {
        return this.metadata;
    }

    @Override
    public MultiFactor getMultiFactor() {
        // A new wrapper around this user is built on every call.
        return new UserMultiFactor(this);
    }

    @Override
    public String getDisplayName() {
        return this.primaryProvider.getDisplayName();
    }

    @Override
    public String getTenantId() {
        zzagl token = this.token;
        String tenant = null;
        // Returns null when there is no token, when the token's zzc() value is null, or when the
        // parsed claims hold no firebase map; for example, claims whose firebase map contains
        // tenant t1 yield t1.
        if (token != null && token.zzc() != null) {
            Map map = (Map) TokenParser.parse(this.token.zzc()).getClaims().get("firebase");
            if (map != null) {
                tenant = (String) map.get("tenant");
            }
        }
        return tenant;
    }

    @Override
    public boolean isAnonymous() {
        // The cached value is recomputed while it is unset or still true.
        Boolean anonymousFlag = this.anonymousFlag;
        if (anonymousFlag == null || anonymousFlag) {
            zzagl token = this.token;
            String signInProvider = "";
            if (token != null) {
                GetTokenResult tokenResult = TokenParser.parse(token.zzc());
                if (tokenResult != null) {
                    signInProvider = tokenResult.getSignInProvider();
                }
            }
            // Anonymous means at most one provider entry and a sign-in provider other than custom,
            // with a null provider counting as not custom; for example, one firebase entry and no
            // token give true, while two entries give false whatever the token says.
            this.anonymousFlag = this.getProviderData().size() <= 1 && (signInProvider == null || !signInProvider.equals("custom"));
        }
        return this.anonymousFlag;
    }

    @Override
    public String getProviderId() {
        return this.primaryProvider.getProviderId();
    }

    @Override
    public Uri getPhotoUrl() {
        return this.primaryProvider.getPhotoUrl();
    }

    @Override
    public boolean isEmailVerified() {
        return this.primaryProvider.isEmailVerified();
    }

    @Override
    public String getEmail() {
        return this.primaryProvider.getEmail();
    }

    @Override
    public final synchronized FirebaseUser zza(List<? extends UserInfo> list) {
        Preconditions.checkNotNull(list);
        this.providerData = new ArrayList(list.size());
        this.providerIds = new ArrayList(list.size());
        int index = 0;
        while (index < list.size()) {
            UserInfo userInfo = list.get(index);
            // If several entries have the id firebase, the last one becomes primaryProvider.
            if (userInfo.getProviderId().equals("firebase")) {
                // Every entry is cast to ProviderData, so entries of any other UserInfo type throw
                // here.
                this.primaryProvider = (ProviderData)userInfo;
            } else {
                this.providerIds.add(userInfo.getProviderId());
            }
            this.providerData.add((ProviderData)userInfo);
            ++index;
        }
        if (this.primaryProvider == null) {
            // Applies only when no firebase entry was found and no primary was set before; the
            // first entry then becomes primary.
            this.primaryProvider = this.providerData.get(0);
        }
        return this;
    }

    @Override
    public final FirebaseApp zza() {
        // Looks the app up by its stored name on each call instead of keeping a reference;
        // getInstance throws if no app with that name is registered.
        return FirebaseApp.getInstance(this.appName);
    }

    @Override
    public final void zza(zzagl token) {
        // A null token throws here, so the stored token never becomes null through this setter.
        this.token = Preconditions.checkNotNull(token);
    }

    @Override
    public final FirebaseUser zzb() {
        // Fixing the flag at false stops isAnonymous from recomputing it later.
        this.anonymousFlag = Boolean.FALSE;
        return this;
    }

    @Override
    public final void zzb(List<zzan> list) {
        // Null becomes an empty list, so zzf does not return null after this call.
        list = list == null ? new ArrayList() : list;
        this.passkeys = list;
    }

    @Override
    public String getPhoneNumber() {
        return this.primaryProvider.getPhoneNumber();
    }

    @Override
    public final zzagl zzc() {
        return this.token;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // The field numbers define the parcel layout, and a reader must map the same numbers, so
        // they must not be reordered or reused.
        SafeParcelWriter.writeParcelable(parcel, 1, this.zzc(), flags, false);
        SafeParcelWriter.writeParcelable(parcel, 2, this.primaryProvider, flags, false);
        SafeParcelWriter.writeString(parcel, 3, this.appName, false);
        SafeParcelWriter.writeString(parcel, 4, this.className, false);
        SafeParcelWriter.writeTypedList(parcel, 5, this.providerData, false);
        // zzg() supplies providerIds, which holds only the non-primary provider ids.
        SafeParcelWriter.writeStringList(parcel, 6, this.zzg(), false);
        SafeParcelWriter.writeString(parcel, 7, this.version, false);
        // Calling isAnonymous here computes and caches the flag if it was unset, so writing the
        // user can change its state.
        SafeParcelWriter.writeBooleanObject(parcel, 8, this.isAnonymous(), false);
        SafeParcelWriter.writeParcelable(parcel, 9, this.getMetadata(), flags, false);
        SafeParcelWriter.writeBoolean(parcel, 10, this.newUser);
        SafeParcelWriter.writeParcelable(parcel, 11, this.oAuthCredential, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 12, this.enrollments, flags, false);
        SafeParcelWriter.writeTypedList(parcel, 13, this.zzf(), false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    @Override
    public final void zzc(List<MultiFactorInfo> list) {
        // The list is wrapped through EnrollmentList.fromList, and getEnrolledFactors reads the
        // factors back through that object.
        this.enrollments = EnrollmentList.fromList(list);
    }

    @Override
    public final List<zzan> zzf() {
        return this.passkeys;
    }

    @Override
    public final String zzd() {
        // Uses zzc(), so this throws if no token has been set.
        return this.zzc().zzc();
    }

    @Override
    public final String zze() {
        // Unlike zzd, this reads the field directly instead of going through zzc().
        return this.token.zzf();
    }

    @Override
    public final List<String> zzg() {
        return this.providerIds;
    }

    public final FirebaseUserImpl withVersion(String version) {
        // Changes this user and returns it so the call can be chained; the value goes out as
        // parcel field 7.
        this.version = version;
        return this;
    }
}
