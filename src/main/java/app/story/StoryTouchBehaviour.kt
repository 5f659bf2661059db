/*
 * Lets a page bind a swipe handler to its web view. attachTo takes the view, the page's position
 * and size, the screen's controls, and callbacks to pause, resume or close; setEnabled turns
 * swipes on or off.
 */
package app.story

import Ra.VoidResult
import com.calbedex.android_sdk.ui.view.CytezoWebView
import eb.Callback
import java.lang.ref.WeakReference

/** Swipe handling of a story's web view (StoryTouchHandler, HorizontalStoryTouchHandler). */
interface StoryTouchBehaviour {
    fun setEnabled(enabled: Boolean)

    fun attachTo(
        webView: CytezoWebView,
        position: Int,
        screenWidth: Float,
        screenHeight: Float,
        controlsRef: WeakReference<StoryControls>?,
        pauseStory: Callback<VoidResult>,
        resumeStory: Callback<VoidResult>,
        finishActivity: Callback<VoidResult>,
    )
}
