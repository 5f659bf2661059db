package com.cytezo

import android.app.Application
import com.calbedex.android_sdk.PreviewStoryByHandleLauncher
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.ui.slider.CyteZoHandlerActivity
import com.calbedex.android_sdk.ui.view.CytezoWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CyteZoTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun helperCommandsReachTheOpenStory() {
        initSdk(app)
        val helper = CyteZoHelper(RecordingReactContext(app))
        helper.disableInitialOnboarding()
        PreviewStoryByHandleLauncher.getInstance().launch(app, "summer-sale")
        val activity = Robolectric.buildActivity(CyteZoHandlerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val webView = shadowOf(activity.findViewById<CytezoWebView>(R.id.webView))
        assertEquals("https://127.0.0.1:9/stories/acc1/summer-sale?platform=android", webView.lastLoadedUrl)

        helper.pausePlayback("hidden")
        assertEquals("window.cytezo.helpers.pauseStoryAndHideControls()", webView.lastEvaluatedJavascript)
        helper.resumePlayback("fromBeginning")
        assertEquals("window.cytezo.helpers.resumeStoryAndShowControls(true)", webView.lastEvaluatedJavascript)
        helper.closePlayback()
        assertTrue(activity.isFinishing)
    }
}
