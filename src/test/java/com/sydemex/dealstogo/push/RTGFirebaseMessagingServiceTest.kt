/*
 * Checks how RTGFirebaseMessagingService.onMessageReceived handles pushes under Robolectric,
 * judged by what the shadow NotificationManager records and, in one test, by the events a
 * recording JS emitter receives. Each test builds a RemoteMessage from string pairs, calls the
 * service directly and then counts or inspects the posted notifications. A message with a title
 * and body posts one notification, an empty one posts nothing, and one carrying "_ab" posts
 * nothing. With a React context resumed, the push goes to JS as an event instead of being posted.
 * JUnit builds the service and shadow fields anew for each test.
 */
package com.sydemex.dealstogo.push

import android.app.Activity
import android.app.NotificationManager
import android.os.Bundle
import com.facebook.react.PackageList
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.google.firebase.messaging.RemoteMessage
import com.lanbetor.ShadowArguments
import com.sydemex.dealstogo.MainApplication
import com.sydemex.dealstogo.R
import com.wix.reactnativenotifications.RNNotificationsPackage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RTGFirebaseMessagingServiceTest {
    /**
     * create() runs the service's onCreate, and get() returns the instance, so tests call
     * onMessageReceived on it directly rather than through Firebase delivery.
     */
    private val service = Robolectric.buildService(RTGFirebaseMessagingService::class.java).create().get()
    /**
     * Every assertion reads this shadow's allNotifications, the notifications the app's
     * NotificationManager has posted during the test.
     */
    private val notifications = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java),
    )

    /**
     * Each pair becomes a string extra of the bundle the RemoteMessage wraps, so message("title"
     * to "x") carries title=x; with no pairs the bundle is empty.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    @Test
    fun nonBrazeMessageWithDataPostsNotification() {
        // The channel is named because Robolectric's NotificationManager throws on a null channel id.
        service.onMessageReceived(
            message("title" to "Deal of the day", "body" to "Sofas 20% off", "android_channel_id" to "channel_01"),
        )

        assertEquals(1, notifications.allNotifications.size)
        // "android.title" and "android.text" are the values of Notification.EXTRA_TITLE and
        // EXTRA_TEXT; the text is read as a CharSequence and turned into a String so the
        // comparison does not depend on its CharSequence type.
        val extras = notifications.allNotifications[0].extras
        assertEquals("Deal of the day", extras.getString("android.title"))
        assertEquals("Sofas 20% off", extras.getCharSequence("android.text").toString())
        // Android refuses a notification without a small icon; wix falls back to the app's icon.
        assertEquals(R.mipmap.ic_launcher, notifications.allNotifications[0].smallIcon.resId)
    }

    @Test
    @Config(shadows = [ShadowArguments::class])
    fun withTheAppInTheForegroundAPushReachesJsInsteadOfBeingPosted() {
        // Robolectric builds TestMainApplication here, a MainApplication, so the cast holds and
        // reactNativeHost can be reached.
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val received = mutableListOf<String>()
        // Stands in for the JS side: each emit records "name: title". A payload that is not a
        // ReadableMap throws ClassCastException and fails the test.
        val js = RCTDeviceEventEmitter { name, data -> received += "$name: ${(data as ReadableMap).getString("title")}" }
        val react = object : BridgeReactContext(app) {
            // Every JS module asked for is the recording emitter; cast throws if anything but a
            // type the emitter implements is requested.
            override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(js)!!
        }
        // single() fails unless exactly one of the app's packages is RNNotificationsPackage, whose
        // native modules are then created on this context.
        PackageList(app.reactNativeHost).packages.filterIsInstance<RNNotificationsPackage>().single().createNativeModules(react)
        // setup() takes the activity through create, start and resume, and handing it to
        // onHostResume puts the context in the resumed state the test name calls foreground.
        react.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())

        service.onMessageReceived(message("title" to "Deal of the day", "body" to "Sofas 20% off"))
        // The host is destroyed only after the push, so the push arrives while it is resumed.
        react.onHostDestroy()

        assertEquals(listOf("notificationReceived: Deal of the day"), received)
        // Zero posted shows the event replaced the notification rather than coming in addition to
        // it.
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun messageWithoutDataPostsNothing() {
        service.onMessageReceived(message())

        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun brazeMessageIsLeftToBraze() {
        // "_ab" marks Braze's own push; the title and body would make the wix handler post it.
        service.onMessageReceived(
            message("_ab" to "true", "title" to "Braze title", "body" to "Braze body", "android_channel_id" to "channel_01"),
        )

        assertEquals(0, notifications.allNotifications.size)
    }
}
