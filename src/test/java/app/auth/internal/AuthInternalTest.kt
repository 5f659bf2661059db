/*
 * Checks that ProviderData, FirebaseUserImpl and SignInResult come back intact through their
 * parcel creators, that token claims set a user's tenant and end anonymity, and that token
 * refreshing stops while the app is in the background. A round trip counts as exact when writing
 * the read-back object gives the original's bytes.
 */
package app.auth.internal

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.api.internal.BackgroundDetector
import com.google.android.gms.internal.firebase_auth_api.zzagl
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.zze
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AuthInternalTest {

    /**
     * Writes the object with flags 0 into a fresh parcel and returns its marshalled bytes.
     */
    private fun bytes(p: Parcelable): ByteArray {
        val parcel = Parcel.obtain()
        p.writeToParcel(parcel, 0)
        return parcel.marshall().also { parcel.recycle() }
    }

    private fun <T> readBack(p: Parcelable, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        parcel.unmarshall(bytes(p), 0, bytes(p).size)
        // unmarshall leaves the read position at the end of the data, so it is set back to 0
        // before the creator reads.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    // The default FirebaseApp starts with the app (FirebaseInitProvider).
    private fun user(vararg providers: ProviderData) = FirebaseUserImpl(FirebaseApp.getInstance(), providers.toList())

    private val firebase = ProviderData("u1", "firebase", "ann@example.com", "+15550100", "Ann", "https://example.com/a.png", true, "{}")
    private val google = ProviderData("g1", "google.com", "ann@gmail.com", null, "Ann G", null, false, "{\"sub\":\"g1\"}")

    @Test
    fun providerDataRoundTripsThroughItsCreator() {
        val back = readBack(firebase, ProviderData.CREATOR)

        assertEquals(listOf("u1", "firebase", "ann@example.com", "+15550100", "Ann", "https://example.com/a.png"),
            listOf(back.uid, back.providerId, back.email, back.phoneNumber, back.displayName, back.photoUrl.toString()))
        assertTrue(back.isEmailVerified)
        assertArrayEquals(bytes(firebase), bytes(back))
    }

    @Test
    fun userWritesItselfAndReadsBackEqual() {
        val user = user(google, firebase)
        user.setMetadata(UserMetadata(2_000L, 1_000L))

        val back = readBack(user, FirebaseUserImpl.CREATOR)

        assertArrayEquals(bytes(user), bytes(back))
        // Though the other provider comes first in the list, uid and providerId are expected from
        // the entry with provider id "firebase", and zzg() to give just the other provider's id.
        assertEquals("u1", back.uid)
        assertEquals("firebase", back.providerId)
        assertEquals(listOf("google.com"), back.zzg())
        assertEquals(2, back.providerData.size)
        assertEquals(FirebaseApp.DEFAULT_APP_NAME, back.zza().name)
    }

    @Test
    fun tokenClaimsGiveTenantAndEndAnonymity() {
        val user = user(firebase)
        assertTrue(user.isAnonymous)

        val payload = """{"firebase":{"tenant":"t-7","sign_in_provider":"custom"}}"""
        // Only the middle part carries data: the payload JSON as base64url without padding; the
        // outer parts are fixed strings.
        val jwt = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".sig"
        user.zza(zzagl("refresh", jwt))

        assertEquals("t-7", user.tenantId)
        assertFalse(user.isAnonymous)
    }

    @Test
    fun signInResultRoundTripsThroughItsCreator() {
        val result = SignInResult(user(firebase), AdditionalInfo("google.com", "{\"sub\":\"g1\"}", true), zze("google.com", "id", "access"))

        val back = readBack(result, SignInResult.CREATOR)

        assertArrayEquals(bytes(result), bytes(back))
    }

    @Test
    fun backgroundStateCallbackPausesRefreshInBackgroundAndRestartsItInForeground() {
        var runs = 0
        val refresher = TokenRefresher(Handler(Looper.getMainLooper()), { runs++ }, 60_000)
        // The controller is built and not kept; the test relies on its construction tying the
        // refresher to BackgroundDetector.
        AuthController(refresher)
        refresher.restart()

        BackgroundDetector.getInstance().onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // Two minutes of main-looper time would let any posted refresh run; none does while in the
        // background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals(0, runs)

        BackgroundDetector.getInstance().onActivityResumed(Robolectric.buildActivity(Activity::class.java).get())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        // Once a resumed activity brings the app forward, two more minutes give exactly one run.
        assertEquals(1, runs)
    }
}
