/*
 * Installs a touch listener on a story web view that turns drags into dismiss gestures and passes
 * other touches through. A DOWN resets all gesture state and keeps a copy of the event. Each MOVE
 * locks onto a horizontal drag or a downward drag, using the ratio of cross-axis to main-axis
 * movement. It then moves the view by a damped offset and pauses the story once. On UP, a drag
 * past its threshold that was still growing on its last MOVE calls finishActivity. A shorter drag
 * animates back and resumes the story, and a near-still touch replays the stored DOWN to the view.
 * The fields below hold the state of one gesture at a time and are reset by each DOWN.
 */
package app.story

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import com.calbedex.android_sdk.ui.view.CytezoWebView
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

/**
 * Touch behaviour for a story web view: drag right (position 0), left (later positions, when
 * isLastSlide allows) or down to dismiss. The view follows the finger with damping, and a short
 * tap is replayed to the page.
 */
class HorizontalStoryTouchHandler : StoryTouchBehaviour {

    private var enabled: Boolean = true

    fun isEnabled(): Boolean = enabled

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    private var downEvent: MotionEvent? = null

    private var downX = 0f
    private var downY = 0f

    /**
     * Set once pauseStory has run in this gesture, whichever direction caused it, so pausing and
     * disableSwipe happen only once.
     */
    private var pausedStory = false
    /**
     * swipedX means the last MOVE increased that distance, so the finger was still moving that
     * way; swipingX means the gesture is locked to that direction until the next DOWN.
     */
    private var swipedDown = false
    private var swipingDown = false
    private var swipedRight = false
    private var swipingRight = false
    private var swipedLeft = false
    private var swipingLeft = false

    /**
     * Undamped finger distances from the DOWN point in the allowed direction, clamped at 0.
     */
    private var distanceX = 0f
    private var distanceY = 0f

    /**
     * Damped offsets applied to translationX/Y; UP starts its return animation from them.
     */
    private var dampedX = 0f
    private var dampedY = 0f

    /**
     * Set by a DOWN in the top 20 px; the MOVE and UP events of that gesture are then consumed
     * with no effect.
     */
    private var edgeTouchIgnored = false

    @SuppressLint("ClickableViewAccessibility")
    override fun attachTo(
        webView: CytezoWebView,
        position: Int,
        screenWidth: Float,
        screenHeight: Float,
        storyControls: WeakReference<StoryControls>?,
        pauseStory: () -> Unit,
        resumeStory: () -> Unit,
        finishActivity: () -> Unit,
    ) {
        webView.setOnTouchListener { _, event: MotionEvent ->
            if (!enabled) {
                // While disabled, DOWN, UP, MOVE, CANCEL and OUTSIDE return false so the web view
                // handles them itself. Any other action value is consumed; this includes
                // multi-touch pointer events, whose action also carries a pointer index.
                when (event.action) {
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_MOVE,
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_OUTSIDE -> return@setOnTouchListener false

                    else -> return@setOnTouchListener true
                }
            }

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Touch was too near edge so we're going to throw this away.
                    if (event.y < 20) {
                        edgeTouchIgnored = true
                        return@setOnTouchListener true
                    }
                    downX = event.rawX
                    downY = event.rawY
                    // Held so a tap can be replayed on UP: a copy, as the framework recycles the
                    // event after dispatch.
                    downEvent = MotionEvent.obtain(event)
                    distanceX = 0f
                    dampedX = 0f
                    distanceY = 0f
                    dampedY = 0f
                    pausedStory = false
                    swipedDown = false
                    swipingDown = false
                    swipedRight = false
                    swipingRight = false
                    swipedLeft = false
                    swipingLeft = false
                }

                MotionEvent.ACTION_MOVE -> {
                    if (edgeTouchIgnored) return@setOnTouchListener true
                    // Once a downward drag is locked, the horizontal checks are skipped for the
                    // rest of the gesture.
                    if (!swipingDown) {
                        val prevDistanceX = distanceX
                        val absoluteDeltaY = abs(event.rawY - downY)
                        if (position == 0) {
                            distanceX = max(event.rawX - downX, 0f)
                            swipedRight = distanceX > prevDistanceX
                            // Damped offset, 0.4·d·e^(−1.5·d/screenWidth). With screenWidth = 1000
                            // and d = 200, the result is 0.4·200·e^(−0.3) ≈ 59 px, so the view lags
                            // the finger more and more as d grows.
                            dampedX =
                                0.4f * distanceX * exp((distanceX / screenWidth) * -1.5f).toFloat()
                            // The drag locks horizontally when vertical movement is under 0.7 of
                            // the horizontal distance: 100 px right with 50 px down gives 0.5 and
                            // locks right, while 100 right and 80 down gives 0.8 and falls through
                            // to the vertical check. With distanceX at 0 the ratio is Infinity or
                            // NaN, and neither passes.
                            if (swipingRight || absoluteDeltaY / distanceX < 0.7) {
                                swipingRight = true
                                webView.translationX = dampedX
                                if (!pausedStory && dampedX > 0) {
                                    pausedStory = true
                                    pauseStory.invoke()
                                    storyControls?.get()?.disableSwipe()
                                }
                                // The move is consumed only once the view has actually shifted.
                                return@setOnTouchListener dampedX > 0
                            }
                        } else {
                            // A leftward drag is allowed only when storyControls reports
                            // isLastSlide for this position; otherwise the move goes on to the
                            // vertical check and then to onSlideTouch.
                            if (storyControls?.get()?.isLastSlide(position) == true) {
                                distanceX = max(downX - event.rawX, 0f)
                                swipedLeft = distanceX > prevDistanceX
                                dampedX =
                                    0.4f * distanceX * exp((distanceX / screenWidth) * -1.5f).toFloat()
                                if (swipingLeft || absoluteDeltaY / distanceX < 0.7) {
                                    swipingLeft = true
                                    webView.translationX = -dampedX
                                    if (!pausedStory && dampedX > 0) {
                                        pausedStory = true
                                        pauseStory.invoke()
                                        storyControls.get()?.disableSwipe()
                                    }
                                    return@setOnTouchListener dampedX > 0
                                }
                            }
                        }
                    }

                    // Only downward movement counts here, because the max clamps upward movement
                    // to 0.
                    if (!swipingRight) {
                        val prevDistanceY = distanceY
                        distanceY = max(event.rawY - downY, 0f)
                        swipedDown = distanceY > prevDistanceY
                        // Same damping against the screen height: with screenHeight 2000 and
                        // distanceY 400, the result is 0.4·400·e^(−0.3) ≈ 119 px.
                        dampedY = 0.4f * distanceY * exp((distanceY / screenHeight) * -1.5f).toFloat()
                        val absoluteDeltaX = abs(event.rawX - downX)
                        if (swipingDown || absoluteDeltaX / distanceY < 0.7) {
                            swipingDown = true
                            webView.translationY = dampedY
                            if (!pausedStory && dampedY > 0) {
                                pausedStory = true
                                pauseStory.invoke()
                                storyControls?.get()?.disableSwipe()
                            }
                            return@setOnTouchListener dampedY > 0
                        }
                    }

                    // A move not claimed by any drag is passed to storyControls and not consumed,
                    // so the page still receives it.
                    storyControls?.get()?.onSlideTouch(event)
                    return@setOnTouchListener false
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE -> {
                    if (edgeTouchIgnored) {
                        edgeTouchIgnored = false
                        return@setOnTouchListener true
                    }

                    storyControls?.get()?.enableSwipe()

                    // Without a horizontal lock, an UP at the DOWN's rawY, or after no more than 3
                    // px of downward drag, counts as a tap. The stored DOWN is dispatched to the
                    // view, and returning false lets the view also handle this UP.
                    if (!(swipingRight || swipingLeft)) {
                        if (downY != event.rawY && abs(distanceY) > 3) {
                            // done swiping
                        } else {
                            // not moving, normal touch event.
                            webView.translationY = 0f
                            downEvent?.let { webView.onTouchEvent(it) }
                            return@setOnTouchListener false
                        }
                    } else {
                        if (!swipingDown) {
                            if (downX != event.rawX && abs(distanceX) > 3) {
                                // done swiping
                            } else {
                                // not moving, normal touch event.
                                webView.translationX = 0f
                                downEvent?.let { webView.onTouchEvent(it) }
                                return@setOnTouchListener false
                            }
                        }
                    }

                    // The thresholds use undamped distances and need the last MOVE to have grown
                    // them. For example, a 60 px right drag still moving right finishes, but 60 px
                    // followed by a 5 px ease back leaves swipedRight false, so the view snaps
                    // back. A downward drag needs more than 400 px.
                    if ((distanceX > 50f && swipedRight) ||
                        (distanceX > 50f && swipedLeft) ||
                        distanceY > 400f && swipedDown
                    ) {
                        finishActivity.invoke()
                        return@setOnTouchListener true
                    }

                    // Snaps back over 75 ms from the damped offset; the story resumes 100 ms after
                    // the animation ends.
                    if (swipingDown) {
                        val animation =
                            ObjectAnimator.ofFloat(webView, "translationY", dampedY, 0f)
                        animation.duration = 75
                        animation.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                Handler(Looper.getMainLooper())
                                    .postDelayed({ resumeStory.invoke() }, 100)
                            }
                        })
                        animation.start()
                    } else if (swipingRight || swipingLeft) {
                        // The start value is signed to match the translation applied during MOVE:
                        // positive for a right drag, negative for a left drag.
                        val animation = ObjectAnimator.ofFloat(
                            webView,
                            "translationX",
                            if (swipingRight) dampedX else -dampedX,
                            0f,
                        )
                        animation.duration = 75
                        animation.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                Handler(Looper.getMainLooper())
                                    .postDelayed({ resumeStory.invoke() }, 100)
                            }
                        })
                        animation.start()
                    }
                    return@setOnTouchListener true
                }

                // Resets the position and the edge flag; the other gesture fields wait for the
                // next DOWN to reset them.
                MotionEvent.ACTION_CANCEL -> {
                    edgeTouchIgnored = false
                    webView.translationY = 0f
                    webView.translationX = 0f
                    return@setOnTouchListener true
                }
            }
            // Other actions are not consumed.
            return@setOnTouchListener false
        }
    }
}
