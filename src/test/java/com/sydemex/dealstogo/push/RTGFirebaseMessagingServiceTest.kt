package com.sydemex.dealstogo.push

import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RTGFirebaseMessagingServiceTest {
    private val service = Robolectric.buildService(RTGFirebaseMessagingService::class.java).create().get()
    private val notifications = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java),
    )

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    @Test
    fun nonBrazeMessageWithDataPostsNotification() {
        // The channel is named because Robolectric's NotificationManager throws on a null channel id.
        service.onMessageReceived(
            message("title" to "Deal of the day", "body" to "Sofas 20% off", "android_channel_id" to "channel_01"),
        )

        assertEquals(1, notifications.allNotifications.size)
        val extras = notifications.allNotifications[0].extras
        assertEquals("Deal of the day", extras.getString("android.title"))
        assertEquals("Sofas 20% off", extras.getCharSequence("android.text").toString())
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
