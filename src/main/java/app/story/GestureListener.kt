package app.story

import android.gesture.GestureOverlayView
import android.view.MotionEvent
import com.calbedex.android_sdk.ui.slider.StoryViewer

/** Hands the overlay's touches to the viewer, which lifts a swipe block when a touch ends. */
internal class GestureListener(private val viewer: StoryViewer) : GestureOverlayView.OnGestureListener {
    /**
     * All four callbacks forward the same way, so the viewer sees start, moves, end and cancel as
     * plain touch events.
     */
    override fun onGestureStarted(overlay: GestureOverlayView, event: MotionEvent) {
        viewer.onTouch(event)
    }

    override fun onGesture(overlay: GestureOverlayView, event: MotionEvent) {
        viewer.onTouch(event)
    }

    override fun onGestureEnded(overlay: GestureOverlayView, event: MotionEvent) {
        viewer.onTouch(event)
    }

    override fun onGestureCancelled(overlay: GestureOverlayView, event: MotionEvent) {
        viewer.onTouch(event)
    }
}
