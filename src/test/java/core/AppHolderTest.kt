/*
 * Drives CyteZoHelper, the module as React Native calls it, against an initialised AppHolder and
 * checks that each call reaches the listener AppHolder holds. The single test installs listeners
 * that all append to one list, makes the helper calls in a fixed order and compares the list with
 * the expected sequence, so order matters. It also reads the tutorial preference before and after
 * onboarding is turned off.
 */
package core

import com.cytezo.CyteZoHelper
import com.facebook.react.bridge.BridgeReactContext
import oa.ControlsVisibility
import oa.StartMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.BundleKeys
import util.Preferences

@RunWith(RobolectricTestRunner::class)
class AppHolderTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The module as React Native calls it; its UI-queue work runs at once. */
    private val helper = CyteZoHelper(object : BridgeReactContext(app) {
        // Because the runnable runs on the calling thread, each helper call's effect is in the
        // list by the next line, with no looper to idle.
        override fun runOnUiQueueThread(runnable: Runnable) = runnable.run()
    })

    @Test
    fun initialisedSdkHandsCommandsNotificationsAndErrorsOn() {
        // "account-1" is what appId is later checked against.
        AppHolder.initialize(app, "key", "account-1", Region.US)
        val seen = mutableListOf<Any>()
        AppHolder.getInstance().sdkListener = object : SdkListener {
            override fun onCloseRequested() { seen += "close" }
            override fun onControlsVisibilityChanged(controlsVisibility: ControlsVisibility) { seen += controlsVisibility }
            override fun onStartModeChanged(mode: StartMode) { seen += mode }
        }
        AppHolder.getInstance().storyEventListener = object : StoryEventListener {
            override fun onNotification(title: String, message: String?, duration: Double) { seen += "$title/$message/$duration" }
        }
        AppHolder.getInstance().storyCallback = object : StoryCallback {
            override fun onFail(error: ErrorEvent) { seen += error.message() }
        }

        // "fromBeginning" gives StartMode.FROM_BEGINNING and, as the expected list shows, "other"
        // gives CONTINUE.
        helper.resumePlayback("fromBeginning")
        helper.resumePlayback("other")
        helper.pausePlayback("visible")
        helper.closePlayback()
        helper.showNotification("Hi", "there", 2.0)
        // The safe call skips a null listener, in which case "down" would be missing and the list
        // comparison would fail; so this proves a listener is there that passes the event's
        // message on to storyCallback.onFail.
        AppHolder.getInstance().errorListener()?.onError(ErrorEvent(ErrorEvent.Type.NETWORK_ERROR, ErrorEvent.Source.ADS, 1L, "down", null))

        // The duration 2.0 arrives as a Double and prints as "2.0" in the notification entry.
        assertEquals(listOf(StartMode.FROM_BEGINNING, StartMode.CONTINUE, ControlsVisibility.VISIBLE, "close", "Hi/there/2.0", "down"), seen)
        assertEquals("account-1", AppHolder.getInstance().appId)

        // The tutorial is shown until onboarding is turned off.
        assertEquals("null", Preferences.getString(BundleKeys.tutorialKey()))
        helper.disableInitialOnboarding()
        assertEquals("presented", Preferences.getString(BundleKeys.tutorialKey()))
        assertTrue(AppHolder.isInitialized())
    }
}
