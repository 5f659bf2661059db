package app.auth.internal;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.firebase_auth_api.zzagl;
import com.google.firebase.auth.c0_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import z7.c_2;
import z8.g_2;

/**
 * Holds a signed-in user as a parcelable; profile getters all delegate to primaryProvider.
 */
public class FirebaseUserImpl extends com.google.firebase.auth.A_2 {

    public static final Parcelable.Creator<FirebaseUserImpl> CREATOR = new UserCreator();
    private String appName;
    private boolean anonymous;
    private String className;
    private com.google.firebase.auth.C0_2 multiFactor;
    private List<com.google.firebase.auth.r0_2> pendingInfo;
    private ProviderData primaryProvider;
    private List<ProviderData> providerData;
    private List<String> providerIds;
    private zzagl proto;
    private String version;
    private Boolean anonymousFlag;
    private EnrollmentList enrollments;
    private UserMetadata metadata;

    /**
     * The provider list must be non-empty, since r0 falls back to its first entry.
     */
    public FirebaseUserImpl(g_2 firebaseApp, List<? extends c0_2> list) {
        com.google.android.gms.common.internal.s_2.l(firebaseApp);
        this.appName = firebaseApp.q();
        this.className = "com.google.firebase.auth.internal.DefaultFirebaseUser";
        this.version = "2";
        this.r0(list);
    }

    FirebaseUserImpl(zzagl proto, ProviderData primaryProvider, String appName, String className, List<ProviderData> providerData, List<String> providerIds, String version, Boolean anonymousFlag, UserMetadata metadata, boolean anonymous, com.google.firebase.auth.C0_2 multiFactor, EnrollmentList enrollments, List<com.google.firebase.auth.r0_2> pendingInfo) {
        this.proto = proto;
        this.primaryProvider = primaryProvider;
        this.appName = appName;
        this.className = className;
        this.providerData = providerData;
        this.providerIds = providerIds;
        this.version = version;
        this.anonymousFlag = anonymousFlag;
        this.metadata = metadata;
        this.anonymous = anonymous;
        this.multiFactor = multiFactor;
        this.enrollments = enrollments;
        this.pendingInfo = pendingInfo;
    }

    public final void setMetadata(UserMetadata userMetadata) {
        this.metadata = userMetadata;
    }

    public final void setMultiFactor(com.google.firebase.auth.C0_2 multiFactor) {
        this.multiFactor = multiFactor;
    }

    public final void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public final com.google.firebase.auth.C0_2 getMultiFactor() {
        return this.multiFactor;
    }

    /**
     * Returns a new empty list rather than null when no enrollments are set.
     */
    public final List<com.google.firebase.auth.J_2> getEnrolledFactors() {
        EnrollmentList enrollmentList = this.enrollments;
        if (enrollmentList != null) {
            return enrollmentList.getFactors();
        }
        return new ArrayList();
    }

    public final List<ProviderData> getProviderData() {
        return this.providerData;
    }

    public final boolean isAnonymous() {
        return this.anonymous;
    }

    /**
     * Like the other delegating getters, this needs r0 to have set primaryProvider first.
     */
    @Override
    public String O() {
        return this.primaryProvider.O();
    }

    @Override
    public com.google.firebase.auth.B_2 Y() {
        return this.metadata;
    }

    @Override
    public com.google.firebase.auth.H_2 Z() {
        return new UserTokenResult(this);
    }

    @Override
    public List<? extends c0_2> a0() {
        return this.providerData;
    }

    @Override
    public String b() {
        return this.primaryProvider.b();
    }

    @Override
    public String b0() {
        // Returns null when there is no token or no "firebase" claim map.
        zzagl proto = this.proto;
        String tenant = null;
        if (proto != null && proto.zzc() != null) {
            Map map = (Map) TokenParser.parse(this.proto.zzc()).b().get("firebase");
            if (map != null) {
                tenant = (String) map.get("tenant");
            }
        }
        return tenant;
    }

    @Override
    public boolean c0() {
        // The cached value is recomputed while it is unset or still true.
        Boolean anonymousFlag = this.anonymousFlag;
        // A false result is kept for good; null or true is computed again, since the token or
        // providers may have changed.
        if (anonymousFlag == null || anonymousFlag) {
            zzagl proto = this.proto;
            // With no token this stays empty, so the user counts as anonymous if there is at most
            // one provider.
            String signInProvider = "";
            if (proto != null) {
                com.google.firebase.auth.C_2 tokenResult = TokenParser.parse(proto.zzc());
                if (tokenResult != null) {
                    signInProvider = tokenResult.e();
                }
            }
            // Example: one provider and a token whose sign-in provider is "custom" gives false,
            // and so do two providers whatever the token says.
            this.anonymousFlag = this.a0().size() <= 1 && (signInProvider == null || !signInProvider.equals("custom"));
        }
        return this.anonymousFlag;
    }

    @Override
    public String e() {
        return this.primaryProvider.e();
    }

    @Override
    public Uri f() {
        return this.primaryProvider.f();
    }

    @Override
    public boolean j() {
        return this.primaryProvider.j();
    }

    @Override
    public String o() {
        return this.primaryProvider.o();
    }

    /**
     * Replaces both lists entirely. The "firebase" entry becomes primaryProvider and is kept out
     * of providerIds.
     */
    @Override
    public final synchronized com.google.firebase.auth.A_2 r0(List<? extends c0_2> list) {
        com.google.android.gms.common.internal.s_2.l(list);
        this.providerData = new ArrayList(list.size());
        this.providerIds = new ArrayList(list.size());
        int index = 0;
        while (index < list.size()) {
            c0_2 userInfo = list.get(index);
            if (userInfo.e().equals("firebase")) {
                // Every entry is cast to ProviderData, so entries of any other c0_2 type throw
                // here.
                this.primaryProvider = (ProviderData)userInfo;
            } else {
                this.providerIds.add(userInfo.e());
            }
            this.providerData.add((ProviderData)userInfo);
            ++index;
        }
        // With no "firebase" entry the first provider is used. An empty list throws here, because
        // get(0) has nothing to return.
        if (this.primaryProvider == null) {
            this.primaryProvider = this.providerData.get(0);
        }
        return this;
    }

    @Override
    public final g_2 s0() {
        // Looks the app up by name on each call instead of holding a reference to it.
        return g_2.p(this.appName);
    }

    @Override
    public final void t0(zzagl zzagl) {
        // A null token throws here, so proto never becomes null through this setter.
        this.proto = com.google.android.gms.common.internal.s_2.l(zzagl);
    }

    @Override
    public final com.google.firebase.auth.A_2 u0() {
        // Fixing the flag at false stops c0 from recomputing it later.
        this.anonymousFlag = Boolean.FALSE;
        return this;
    }

    @Override
    public final void v0(List<com.google.firebase.auth.r0_2> list) {
        // Null becomes an empty list, so y0 does not return null after this call.
        list = list == null ? new ArrayList() : list;
        this.pendingInfo = list;
    }

    @Override
    public String w() {
        return this.primaryProvider.w();
    }

    @Override
    public final zzagl w0() {
        return this.proto;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int header = c_2.a(parcel);
        c_2.C(parcel, 1, this.w0(), flags, false);
        c_2.C(parcel, 2, this.primaryProvider, flags, false);
        c_2.E(parcel, 3, this.appName, false);
        c_2.E(parcel, 4, this.className, false);
        c_2.I(parcel, 5, this.providerData, false);
        c_2.G(parcel, 6, this.zzg(), false);
        c_2.E(parcel, 7, this.version, false);
        c_2.i(parcel, 8, this.c0(), false);
        c_2.C(parcel, 9, this.Y(), flags, false);
        c_2.g(parcel, 10, this.anonymous);
        c_2.C(parcel, 11, this.multiFactor, flags, false);
        c_2.C(parcel, 12, this.enrollments, flags, false);
        c_2.I(parcel, 13, this.y0(), false);
        c_2.b(parcel, header);
    }

    @Override
    public final void x0(List<com.google.firebase.auth.J_2> list) {
        this.enrollments = EnrollmentList.fromList(list);
    }

    @Override
    public final List<com.google.firebase.auth.r0_2> y0() {
        return this.pendingInfo;
    }

    @Override
    public final String zzd() {
        // Uses w0(), so this throws if no token has been set.
        return this.w0().zzc();
    }

    @Override
    public final String zze() {
        return this.proto.zzf();
    }

    @Override
    public final List<String> zzg() {
        return this.providerIds;
    }

    public final FirebaseUserImpl withVersion(String version) {
        this.version = version;
        return this;
    }
}
