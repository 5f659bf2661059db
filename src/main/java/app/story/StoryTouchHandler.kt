/*
 * Turns raw touches on a story web view into drag-to-dismiss gestures. ACTION_DOWN records the
 * start point and resets all gesture state. Each ACTION_MOVE locks a drag direction once movement
 * across it stays under 0.7 of the movement along it, moves the view by a damped offset and pauses
 * the story once. ACTION_UP either replays the saved down event as a tap, calls finishActivity
 * past a distance threshold, or animates the view back and resumes. The fields carry this state
 * from one event to the next.
 */
package app.story

import Ra.VoidResult
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import com.calbedex.android_sdk.ui.view.CytezoWebView
import eb.Callback
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

/**
 * Touch handling for a story web view: pulling down on the first page, pulling up where the
 * controls allow it, or swiping right rubber-bands the view and can close it; short drags fall
 * back to taps.
 */
class StoryTouchHandler : StoryTouchBehaviour {
  private var enabled = true

  private var startRawX: Float = 0f
  private var startRawY: Float = 0f
  private var dragDistanceX = 0f
  private var translateX = 0f
  private var dragDistanceY = 0f
  private var translateY = 0f
  private var pausedStory = false
  private var verticalDownActive = false
  private var horizontalActive = false
  private var verticalUpActive = false
  private var movedUp = false
  private var movedDown = false
  private var movedRight = false
  private var ignoreGesture = false
  /**
   * Copy of the down event, replayed into the web view when the gesture turns out to be a tap.
   */
  private lateinit var initialMotionEvent: MotionEvent

  fun isEnabled(): Boolean = enabled

  override fun setEnabled(enabled: Boolean) {
    this.enabled = enabled
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun attachTo(
    webView: CytezoWebView,
    position: Int,
    screenWidth: Float,
    screenHeight: Float,
    controlsRef: WeakReference<StoryControls>?,
    pauseStory: Callback<VoidResult>,
    resumeStory: Callback<VoidResult>,
    finishActivity: Callback<VoidResult>,
  ) {
    // Returning true consumes the event; returning false lets the web view's own touch handling
    // run as well.
    webView.setOnTouchListener { _, event ->
      if (!isEnabled()) {
        // While disabled, the gesture actions pass through unconsumed and any other action is
        // consumed.
        return@setOnTouchListener when (event.action) {
          MotionEvent.ACTION_DOWN,
          MotionEvent.ACTION_UP,
          MotionEvent.ACTION_MOVE,
          MotionEvent.ACTION_CANCEL,
          MotionEvent.ACTION_OUTSIDE,
          -> false

          else -> true
        }
      }

      when (event.action) {
        MotionEvent.ACTION_DOWN -> {
          // Gestures starting near the top edge are ignored until they end
          if (event.y < 20.0f) {
            // Every following move is then consumed, and the flag is cleared on up, outside or
            // cancel.
            ignoreGesture = true
            return@setOnTouchListener true
          }

          startRawX = event.rawX
          startRawY = event.rawY

          // obtain copies the event, because the framework may recycle the original after
          // dispatch.
          initialMotionEvent = MotionEvent.obtain(event)
          dragDistanceX = 0.0f
          dragDistanceY = 0.0f
          translateY = 0.0f
          translateX = 0.0f
          pausedStory = false
          movedDown = false
          verticalDownActive = false
          movedUp = false
          verticalUpActive = false
          movedRight = false
          horizontalActive = false
          return@setOnTouchListener false
        }

        MotionEvent.ACTION_MOVE -> {
          if (ignoreGesture) {
            return@setOnTouchListener true
          }

          if (!horizontalActive) {
            // The previous vertical distance, kept so movedDown and movedUp can tell whether this
            // move went further.
            val dragDistance = dragDistanceY
            val xMove = abs(event.rawX - startRawX)
            // Only position 0 can be pulled down; later positions can go up only when isLastSlide
            // agrees.
            if (position == 0) {
              // drag top
              // Ensure scrolling down always has a positive distance value
              dragDistanceY = max(event.rawY - startRawY, 0f)
              movedDown = dragDistanceY > dragDistance

              // Rubber-band damping: the offset grows more slowly the further the finger goes.
              // With screenHeight 2000, a 500px drag gives 500 × 0.4 × e^-0.375 ≈ 137.5px.
              translateY = dragDistanceY * 0.4f * exp((dragDistanceY / screenHeight * -1.5f).toDouble()).toFloat()
              // Direction lock: once set, it stays set. Otherwise it starts only if sideways
              // movement is under 0.7 of the vertical distance, e.g. 30px sideways over 100px
              // down. At zero vertical distance the ratio is infinity or NaN, so the check fails.
              if (verticalDownActive || xMove / dragDistanceY < 0.7) {
                verticalDownActive = true
                webView.translationY = translateY

                // pausedStory makes the pause and disableSwipe happen at most once per gesture.
                if (!pausedStory && translateY > 0) {
                  pausedStory = true
                  pauseStory.invoke()
                  controlsRef?.get()?.disableSwipe()
                }

                // The move is consumed only once the view has actually been offset.
                return@setOnTouchListener translateY > 0
              }
            } else if (controlsRef?.get()?.isLastSlide(position) == true) {
              // direction: move up
              // Ensure scrolling up always has a positive distance value
              dragDistanceY = max(startRawY - event.rawY, 0f)
              movedUp = dragDistanceY > dragDistance

              translateY = dragDistanceY * 0.4f * exp((dragDistanceY / screenHeight * -1.5f).toDouble()).toFloat()
              if (verticalUpActive || xMove / dragDistanceY < 0.7) {
                verticalUpActive = true
                webView.translationY = -translateY

                if (!pausedStory && translateY > 0) {
                  pausedStory = true
                  pauseStory.invoke()
                  controlsRef.get()?.disableSwipe()
                }

                return@setOnTouchListener translateY > 0
              }
            }
          }

          // A rightward drag is tried only when no downward drag is locked and no upward move was
          // seen, including when the vertical branch didn't lock.
          if (!verticalDownActive && !movedUp) {
            val dragDistanceXBefore = dragDistanceX
            // Ensure scrolling right always has a positive distance value
            dragDistanceX = max(event.rawX - startRawX, 0f)
            movedRight = dragDistanceX > dragDistanceXBefore
            // Same damping as the vertical drag, scaled by screenWidth; leftward movement clamps
            // to 0 and never offsets the view.
            translateX = dragDistanceX * 0.4f * exp((dragDistanceX / screenWidth * -1.5f).toDouble()).toFloat()
            val yMove = abs(event.rawY - startRawY)
            if (horizontalActive || yMove / dragDistanceX < 0.7) {
              horizontalActive = true
              webView.translationX = translateX
              if (!pausedStory && translateX > 0) {
                pausedStory = true
                pauseStory.invoke()
                controlsRef?.get()?.disableSwipe()
              }

              return@setOnTouchListener translateX > 0
            }
          }

          // Moves that start no drag go to the controls' onSlideTouch and then on to the web view.
          controlsRef?.get()?.onSlideTouch(event)
          return@setOnTouchListener false
        }

        MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE -> {
          if (ignoreGesture) {
            ignoreGesture = false
            return@setOnTouchListener true
          }

          // Swipe is re-enabled on every release, whether or not this gesture disabled it.
          controlsRef?.get()?.enableSwipe()

          // Did the user really swipe or was it just a tap and a button should be hit?
          if (!horizontalActive) {
            // A release exactly at the start height or within 3px counts as a tap. The view is
            // reset and the saved down event is replayed before this up event reaches the web
            // view.
            if (startRawY == event.rawY || abs(dragDistanceY) <= 3) {
              // This was a tap, not a swipe - Reset
              webView.translationY = 0f

              webView.onTouchEvent(initialMotionEvent)

              return@setOnTouchListener false
            }
          } else {
            if (!verticalDownActive && !verticalUpActive) {
              // A horizontal drag that ends within 3px is treated as a tap in the same way.
              if (startRawX == event.rawX || abs(dragDistanceX) <= 3) {
                // This was a tap, not a swipe - Reset
                webView.translationX = 0f

                webView.onTouchEvent(initialMotionEvent)

                return@setOnTouchListener false
              }
            }
          }

          // The dismiss thresholds use the raw distance, not the damped offset: more than 50px
          // right, or more than 500px up or down, and the last move must have gone further in that
          // direction. For example, dragging 600px down then back to 550px leaves movedDown false,
          // so the view springs back.
          if ((dragDistanceX > 50.0f && movedRight) || (
              (dragDistanceY > 500.0f && movedUp) || (
                dragDistanceY > 500.0f &&
                  movedDown
              )
            )
          ) {
            finishActivity.invoke()

            return@setOnTouchListener true
          }

          // Otherwise the view animates back over 75 ms, and the story resumes 100 ms after the
          // animation ends.
          if (verticalDownActive || verticalUpActive) {
            val animator = ObjectAnimator.ofFloat(webView, "translationY", webView.translationY, 0f)
            animator.duration = 75

            animator.addListener(
              object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                  Handler(Looper.getMainLooper()).postDelayed({ resumeStory.invoke() }, 100)
                }
              },
            )
            animator.start()
          } else if (horizontalActive) {
            // The animation starts from translateX, the last offset this handler set.
            val animator = ObjectAnimator.ofFloat(webView, "translationX", translateX, 0f)
            animator.duration = 75

            animator.addListener(
              object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                  Handler(Looper.getMainLooper()).postDelayed({ resumeStory.invoke() }, 100)
                }
              },
            )
            animator.start()
          }

          return@setOnTouchListener true
        }

        MotionEvent.ACTION_CANCEL -> {
          // A cancelled gesture snaps the view back at once, without calling resumeStory.
          ignoreGesture = false
          webView.translationY = 0f
          webView.translationX = 0f
          return@setOnTouchListener true
        }

        else -> return@setOnTouchListener false
      }
    }
  }
}
