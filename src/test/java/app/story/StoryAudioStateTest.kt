/*
 * Checks that a mute chosen for widget 5 is remembered per widget: a fresh StoryAudioState for
 * widget 5 that starts UNMUTED, built with APPLY_LAST_USER_CHANGE_FOR_ALL_FUTURE_STORIES, still
 * tells the page playStorySound(false), while one for widget 6 sends playStorySound(true).
 */
package app.story

import com.calbedex.android_sdk.ui.view.CytezoWebView
import core.AppHolder
import core.Region
import oa.ApplyChangeBehaviour
import oa.AudioState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoryAudioStateTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a new state for the widget, applies it to a fresh web view and returns the last
     * JavaScript that view evaluated.
     */
    private fun soundSentFor(widgetId: Long): String {
        val webView = CytezoWebView(app)
        StoryAudioState(ApplyChangeBehaviour.APPLY_LAST_USER_CHANGE_FOR_ALL_FUTURE_STORIES, AudioState.UNMUTED, true, widgetId)
            .applyMute(1, webView)
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun muteIsKeptPerWidgetForLaterStories() {
        AppHolder.initialize(app, "key", "account-1", Region.EU)
        StoryAudioState(ApplyChangeBehaviour.APPLY_CHANGE_FOR_PRESENTED_STORIES, AudioState.UNMUTED, true, 5)
            .currentState = AudioState.MUTED

        assertEquals("window.cytezo.helpers.playStorySound(false)", soundSentFor(5))
        assertEquals("window.cytezo.helpers.playStorySound(true)", soundSentFor(6))
    }
}
