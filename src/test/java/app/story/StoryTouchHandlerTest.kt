package app.story

import android.app.Activity
import android.view.MotionEvent
import com.calbedex.android_sdk.ui.view.CytezoWebView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class StoryTouchHandlerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** A story's web view with the shorts swipe handling on the page at [position] (the last page). */
    private fun page(position: Int): (Int, Float, Float) -> Boolean {
        val webView = CytezoWebView(activity)
        val lastPage = object : StoryControls {
            override fun isLastSlide(position: Int) = true
        }
        StoryTouchHandler().attachTo(webView, position, 1000f, 2000f, WeakReference(lastPage), {}, {}, {})
        val listener = shadowOf(webView).onTouchListener
        // Each call sends one event straight to the touch listener and returns whether it was
        // consumed.
        return { action, x, y -> listener.onTouch(webView, MotionEvent.obtain(0L, 0L, action, x, y, 0)) }
    }

    @Test
    fun dragsThatMoveTheStoryAreConsumed() {
        // Pulled down on the first page.
        val first = page(0)
        first(MotionEvent.ACTION_DOWN, 100f, 100f)
        // A 200 px downward drag on the first page is consumed.
        assertTrue(first(MotionEvent.ACTION_MOVE, 100f, 300f))

        // Pulled up on a later page, then, in the next gesture, dragged to the right.
        val later = page(1)
        later(MotionEvent.ACTION_DOWN, 100f, 300f)
        // A 200 px upward drag on a later page is consumed.
        assertTrue(later(MotionEvent.ACTION_MOVE, 100f, 100f))
        later(MotionEvent.ACTION_UP, 100f, 100f)
        // A new ACTION_DOWN starts a separate gesture, so the earlier vertical drag does not
        // decide how this sideways drag is read.
        later(MotionEvent.ACTION_DOWN, 100f, 300f)
        assertTrue(later(MotionEvent.ACTION_MOVE, 300f, 300f))
    }
}
