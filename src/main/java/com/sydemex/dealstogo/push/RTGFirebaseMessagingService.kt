/*
 * Receives Firebase push messages and lets Braze claim each one first. A message Braze does not
 * handle, and that carries an extras bundle, becomes a react-native-notifications notification. It
 * is built by the application's own factory when the application implements
 * INotificationsApplication, or otherwise by the library's default. onReceived is then called on
 * it. New tokens are logged and then passed to the parent service.
 */
package com.sydemex.dealstogo.push

import com.braze.push.BrazeFirebaseMessagingService
import com.fullstory.FS
import com.google.firebase.messaging.RemoteMessage
import com.wix.reactnativenotifications.fcm.FcmInstanceIdListenerService
import com.wix.reactnativenotifications.core.AppLaunchHelper
import com.wix.reactnativenotifications.core.AppLifecycleFacadeHolder
import com.wix.reactnativenotifications.core.notification.INotificationsApplication
import com.wix.reactnativenotifications.core.notification.IPushNotification
import com.wix.reactnativenotifications.core.notification.PushNotification

class RTGFirebaseMessagingService : FcmInstanceIdListenerService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val messageBundle = message.toIntent().extras
        // handleBrazeRemoteMessage returns true for a Braze push it has handled, and such a
        // message skips the code below.
        if (!BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, message)) {
            // Messages without a bundle are ignored.
            if (messageBundle != null) {
                // Let the application build the notification when it provides its own factory.
                val notification: IPushNotification =
                    if (applicationContext is INotificationsApplication) {
                        (applicationContext as INotificationsApplication).getPushNotification(
                            applicationContext,
                            messageBundle,
                            AppLifecycleFacadeHolder.get(),
                            AppLaunchHelper(),
                        )
                    } else {
                        // The default handler's constructor is protected; its factory builds the same one.
                        PushNotification.get(applicationContext, messageBundle)
                    }
                notification.onReceived()
            }
        }
    }

    override fun onNewToken(token: String) {
        FS.log_d("ShopApp", "New token" + token)
        // Calling the parent keeps the library's own token handling.
        super.onNewToken(token)
    }
}
