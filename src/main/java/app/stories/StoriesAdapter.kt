/*
 * Feeds a RecyclerView with story rows and turns taps, key presses and accessibility clicks on
 * them into calls to the onClick or onStorySeenThroughDeepLink callbacks. updateStories replaces
 * the unseen list that drives the rows and the seen list kept beside it, while markPresented and
 * markStorySeen stamp dates on matching rows. At bind time each row is wired in one of two ways.
 * When no accessibility service is enabled, it gets raw touch and key handling. When a service is
 * enabled, or the theme turns the check off, it gets a plain click listener plus
 * StoryAccessibilityDelegate. Touch gesture state lives in adapter fields shared by all rows, and
 * every path that calls onClick goes through the clickInProgress flag.
 */
package app.stories

import actions.StoryAction
import android.accessibilityservice.AccessibilityServiceInfo
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.ui.view.StoryItem
import core.AppHolder
import entity.StoryId
import entity.StorySeenRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import model.Story
import braronor.StoryConfig

/**
 * It stores arrays of data and then dispatch it to the widget view holder.
 */
class StoriesAdapter(
    private val onStorySeenThroughDeepLink: (story: Story) -> Unit,
    private val onClick: (story: Story, position: Int, view: View) -> Unit,
) : RecyclerView.Adapter<StoriesAdapter.StoryViewHolder>(), StoriesActions {

    /**
     * Runs the debounce coroutines; SupervisorJob keeps one failed launch from cancelling the
     * others.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Shared by every row: set when a click is delivered and cleared 500 ms later (800 ms on the
     * touch path), so further clicks in that window are dropped.
     */
    private val clickInProgress = AtomicBoolean(false)

    /**
     * Replaced as a whole by updateStories; readable from outside, writable only here.
     */
    var storyIds: LongArray = LongArray(0)
        private set

    /**
     * Unseen stories; these are the adapter rows, so every position refers to this list.
     */
    private val stories = ArrayList<Story>()
    /**
     * Seen stories from updateStories; kept and exposed but never bound as rows.
     */
    private val seenStories = ArrayList<Story>()

    val storyList: List<Story>
        get() = stories

    val seenStoryList: List<Story>
        get() = seenStories

    // Layout and theme
    var fixedHeight: Int? = null
    /**
     * Passed to each holder on bind, so a change shows only on rows bound afterwards.
     */
    var layoutMode = WidgetLayout.DYNAMIC
    /**
     * Null until setTheme is called; null means the accessibility check stays on and animations
     * use 200 ms.
     */
    private var widgetTheme: StoryConfig? = null

    fun setTheme(widgetTheme: StoryConfig) {
        this.widgetTheme = widgetTheme
    }

    override fun getStory(position: Int): Story? {
        // Out-of-range positions give null instead of throwing, e.g. with 3 stories, position 3 or
        // -1 returns null.
        return when (position > -1 && position < stories.size) {
            true -> stories[position]
            else -> null
        }
    }

    /**
     * Gesture state for one touch sequence at a time, shared across rows and reset on each
     * ACTION_DOWN.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var dragged = false
    private var moveDeltaX = 0f
    private var moveDeltaY = 0f

    override fun getItemCount() = stories.size
    override fun getItemViewType(position: Int) = 0


    fun markPresented(presentationEntity: StoryId) {
        // indexOfFirst gives -1 when no id matches, so the guard makes this a no-op; with
        // duplicate ids only the first is stamped.
        val position = stories.indexOfFirst { it.entity.id == presentationEntity.id }

        if (position > -1 && position < stories.size) {
            stories[position].presentedAt = Date()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun markStorySeen(seen: StorySeenRequest) {
        val position = stories.indexOfFirst { it.entity.id == seen.id }

        if (position > -1 && position < stories.size) {
            val story = stories[position]
            story.seenAt = Date()

            // Removing and reinserting at the same index leaves the order unchanged; the full
            // refresh then rebinds every row so the new seenAt is drawn.
            stories.removeAt(position)
            stories.add(position, story)

            notifyDataSetChanged()
        }
    }

    /**
     * Binds data.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: StoryViewHolder, position: Int) {
        bind(holder, position)
    }

    /**
     * Creates holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryViewHolder {
        return StoryViewHolder(StoryItem(parent.context))
    }

    /**
     * Dismisses the item's visual feedback.
     */
    private fun View.dismissItem() {
        val itemView = this as StoryItem
        itemView.updateOverlayFilter()
    }

    /**
     * Binds the story and sets up how taps on the item are handled.
     */
    private fun bind(holder: StoryViewHolder, position: Int) {
        val story = stories[position]
        // !important disable recycling
        holder.setIsRecyclable(false)

        // The total count goes along with the position so the item can tell where it sits in the
        // row.
        holder.bind(
            widgetTheme,
            story,
            layoutMode,
            fixedHeight,
            position,
            stories.size
        )

        val itemView = holder.itemView
        // onCreateViewHolder always builds a StoryItem, so this only guards the casts below.
        if (itemView !is StoryItem) {
            return
        }

        // Check accessibility status
        val accessibilityCheckEnable = widgetTheme?.isAccessibilityAware != false
        if (accessibilityCheckEnable) {
            val accessibilityManager = itemView
                .context
                .getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            val accessibilityServiceList =
                accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)

            // With no enabled service of any feedback type, the row gets touch and key handling on
            // the image instead of a click listener.
            if (accessibilityServiceList.isEmpty()) {
                itemView.isClickable = false
                itemView.setOnKeyListener { view, keyCode, keyEvent ->
                    onKeyPress(story, position, itemView, view, keyCode, keyEvent)
                }

                // Touches land on the image rather than the item, so drag detection and the
                // deep-link choice run from there.
                itemView.circleImageView.setOnTouchListener { view, event ->
                    onItemTouch(itemView, story, holder, view, event)
                }
                return
            }
        }

        // Otherwise the whole view is made clickable
        itemView.isClickable = true
        itemView.isFocusable = true
        // Focusable for keyboard and accessibility navigation, but a tap does not first take
        // focus, so one tap clicks.
        itemView.isFocusableInTouchMode = false

        itemView.setOnClickListener {
            openStoryOnClick(story, position, itemView)
        }
        // An accessibility double-tap goes through the delegate into the same debounced click path
        // as a normal tap.
        ViewCompat.setAccessibilityDelegate(itemView, StoryAccessibilityDelegate(itemView.context.getString(R.string.cytezo_open_story)) {
            openStoryOnClick(story, position, itemView)
        })
    }

    private fun onKeyPress(
        story: Story,
        position: Int,
        itemView: StoryItem,
        v: View?,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        // Only key-down is acted on; key-up and other keys return false so other handlers still
        // see them.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val isEnter =
                keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER

            if (isEnter) {
                // The flag is tested on the main thread so onClick runs on the UI thread; the
                // reset runs after the delay on a background thread. The event is consumed even
                // when the click is dropped.
                scope.launch {
                    withContext(Dispatchers.Main) {
                        if (!clickInProgress.getAndSet(true)) {
                            onClick(story, position, itemView)
                        }
                    }
                    delay(500)
                    clickInProgress.set(false)
                }
                return true
            }
        }
        return false
    }

    private fun onItemTouch(
        itemView: StoryItem,
        story: Story,
        holder: StoryViewHolder,
        v: View?,
        event: MotionEvent
    ): Boolean {
        // Returning true for DOWN keeps the rest of the gesture coming to this listener.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                itemView.applyOverlayFilter()
                // Raw screen coordinates keep the deltas valid even if the row scrolls during the
                // gesture.
                touchStartX = event.rawX
                touchStartY = event.rawY
                dragged = false
                moveDeltaX = 0f
                moveDeltaY = 0f
            }

            MotionEvent.ACTION_OUTSIDE,
            MotionEvent.ACTION_UP -> {
                // return when the touch turned into a drag
                if (dragged) {
                    return false
                }

                fun openStoryBySdk() {
                    // Slider is dismissed view itself
                    launchStorySlider(itemView, story, holder)
                }

                fun openStoryFromDeeplink() {
                    itemView.openDeepLinkStory(story)
                }

                // Open deeplink
                val deepLink = story.entity.deepLink
                // The literal text "null" counts as no link. If storyCallback is null, or the call
                // yields null, the story opens in the SDK. Actions other than the two below do
                // nothing.
                when {
                    // When link is invalid, we open story inside the SDK
                    deepLink.isNullOrEmpty() || deepLink == "null" -> openStoryBySdk()
                    else -> AppHolder.instance.storyCallback?.handleStory(story) { selectedAction ->
                        when (selectedAction) {
                            StoryAction.OPEN_STORY_BY_DEFAULT -> {
                                openStoryBySdk()
                            }

                            StoryAction.IGNORE_PRESENTING_STORY -> {
                                openStoryFromDeeplink()
                            }

                            else -> Unit
                        }
                    } ?: openStoryBySdk()
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (dragged) {
                    return false
                }
                val lastMoveDeltaX = moveDeltaX
                val lastMoveDeltaY = moveDeltaY

                moveDeltaX = abs(event.rawX - touchStartX)
                moveDeltaY = abs(event.rawY - touchStartY)

                // Compares the change since the last MOVE, not since DOWN. A jump from 0 to 5 px
                // marks a drag, but steps of 2 px (2, then 4, then 6) never do, so a slow drift
                // still opens the story on UP.
                val movedEnough =
                    abs(moveDeltaX - lastMoveDeltaX) > 3f || abs(moveDeltaY - lastMoveDeltaY) > 3f

                if (movedEnough) {
                    dragged = true
                    itemView.updateOverlayFilter()
                }
                return false
            }

            else -> {
                itemView.dismissItem()
                dragged = true
                return false
            }
        }
        // Reached for DOWN and for UP/OUTSIDE that was not a drag; consuming them keeps the touch
        // from reaching other views.
        return true
    }

    private fun StoryItem.openDeepLinkStory(
        story: Story,
    ) {
        // Dismiss filter
        dismissItem()
        onStorySeenThroughDeepLink(story)
    }

    private fun openStoryOnClick(
        story: Story,
        position: Int,
        itemView: StoryItem
    ) {
        scope.launch {
            withContext(Dispatchers.Main) {
                if (!clickInProgress.getAndSet(true)) {
                    onClick(story, position, itemView)
                }
            }
            delay(500)
            clickInProgress.set(false)
        }
    }

    private fun StoriesAdapter.launchStorySlider(
        itemView: View,
        story: Story,
        holder: StoryViewHolder
    ) {
        // Launch debouncer
        scope.launch {
            withContext(Dispatchers.Main) {
                if (!clickInProgress.getAndSet(true)) {
                    // adapterPosition is read when the click fires on the main thread, so it
                    // reflects any change since binding.
                    onClick(story, holder.adapterPosition, itemView)
                }
            }
            // Longer lock than the other paths, matching the 800 ms filter reset below.
            delay(800)
            clickInProgress.set(false)
        }

        // Dismiss filter delayed
        Handler(Looper.getMainLooper()).postDelayed({
            itemView.dismissItem()
        }, 800)

        // The default 200 ms is split in two, e.g. 100 ms down to 0.95 scale and 100 ms back to 1.
        val duration = this.widgetTheme?.animationDuration ?: 200L
        val scaleXHolder =
            PropertyValuesHolder.ofFloat("scaleX", 0.95f)
        val scaleYHolder =
            PropertyValuesHolder.ofFloat("scaleY", 0.95f)

        val scaleDownAnimation = ObjectAnimator.ofPropertyValuesHolder(
            itemView,
            scaleXHolder,
            scaleYHolder
        )

        scaleDownAnimation.duration = duration / 2

        // The scale-back starts only after the shrink finishes, so the two halves run one after
        // the other.
        val disappearAnimationListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                val scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1f)
                val scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1f)

                val scaleNormalAnimation = ObjectAnimator.ofPropertyValuesHolder(
                    itemView,
                    scaleXHolder,
                    scaleYHolder
                )

                scaleNormalAnimation.duration = duration / 2
                scaleNormalAnimation.start()
            }
        }

        scaleDownAnimation.addListener(disappearAnimationListener)
        scaleDownAnimation.start()
    }

    /**
     * Clears both lists before refilling, so a null list leaves that list empty. No notify is sent
     * here; onUpdated runs right after both lists are replaced.
     */
    fun updateStories(
        storyIds: LongArray,
        unseenStories: List<Story>?,
        seenStories: List<Story>?,
        onUpdated: () -> Unit
    ) {
        this.storyIds = storyIds
        this.stories.clear()
        this.seenStories.clear()

        // Add appropriate stories
        seenStories?.let {
            this.seenStories.addAll(seenStories)
        }
        unseenStories?.let {
            this.stories.addAll(unseenStories)
        }

        onUpdated.invoke()
    }

    /**
     * The constructor takes a StoryItem, so the cast in bind always holds.
     */
    class StoryViewHolder(itemView: StoryItem) : RecyclerView.ViewHolder(itemView) {
        fun bind(
            widgetTheme: StoryConfig?,
            story: Story,
            widgetLayout: WidgetLayout,
            fixedHeight: Int?,
            adapterPosition: Int,
            count: Int
        ) {
            (itemView as StoryItem).bindStory(
                widgetTheme,
                story,
                widgetLayout,
                fixedHeight,
                adapterPosition,
                count
            )
        }
    }
}
