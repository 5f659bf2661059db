/*
 * Checks two parts of app start. The first is the package list that MainApplication's React Native
 * host hands to React, read through reflection. The second is the splash dialog MainActivity
 * shows, which RTGSplashScreenModule's hideSplash must close. The app-wide chat widget is
 * disconnected after each test.
 */
package com.sydemex.dealstogo

import chat.webview.ChatWidget
import chatbridge.ChatPackage
import com.cytezo.CyteZoPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.lanbetor.LanbetorPackage
import com.sydemex.dealstogo.splash.RTGSplashScreenModule
import com.wix.reactnativenotifications.RNNotificationsPackage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After
    fun disconnect() = ChatWidget.getInstance(app).disconnect()

    @Test
    fun `the app's React Native host gets PackageList's packages and the chat modules`() {
        val host = (app as MainApplication).reactNativeHost
        @Suppress("UNCHECKED_CAST")
        val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
            .apply { isAccessible = true }.invoke(host) as List<ReactPackage>

        // The list is compared in order, so a reordered package list also fails.
        assertEquals(
            listOf(MainReactPackage::class, LanbetorPackage::class, CyteZoPackage::class, RNNotificationsPackage::class, ChatPackage::class),
            packages.map { it::class },
        )
        // RecordingContext stands in for the bridge context. The chat package must yield exactly
        // these two modules, in this order.
        val modules = packages.filterIsInstance<ChatPackage>().single().createNativeModules(RecordingContext(app))
        assertEquals(listOf("RTGChatModule", "RTGSplashScreen"), modules.map { it.name })
    }

    @Test
    fun `hideSplash dismisses the splash MainActivity shows`() {
        val main = mainActivity()
        main.showSplash()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        RTGSplashScreenModule(reactContext(main)).hideSplash()
        // Runs the main looper's pending tasks, so a hide posted there has taken effect before the
        // check.
        idle()

        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
