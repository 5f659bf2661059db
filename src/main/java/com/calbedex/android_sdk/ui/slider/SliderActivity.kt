/*
 * Shows a full-screen pager of story slides and routes key presses, gestures, accessibility
 * changes and web-page callbacks to the pages it shows. onCreate sets up the pager, gesture
 * overlay, accessibility listener and the shared SDK listeners, then starts a coroutine that runs
 * loadSlides. loadSlides reads the launch bundle, configures the adapter, merges extra slides into
 * the registry list, and posts restorePosition, which attaches the adapter at the start index. The
 * current index is shared state in an AtomicInteger, updated by the page-change callback and by
 * next/previous navigation. Most controls forward that index to every registered ScrollablePage.
 */
package com.calbedex.android_sdk.ui.slider

import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.content.Intent
import android.gesture.GestureOverlayView
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStateAtLeast
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.story.DepthPageTransformer
import app.story.ScrollablePage
import app.story.SlideRegistry
import app.story.StoryAudioState
import app.story.StoryControls
import app.story.StoryPagerAdapter
import app.story.CytezoJavaScriptInterface
import core.AppHolder
import com.calbedex.android_sdk.R
import core.SdkListener
import core.StoryEventListener
import com.calbedex.android_sdk.ui.BaseActivity
import entity.StoryGroup
import entity.StoryId
import entity.StorySeenRequest
import model.Story
import relation.StorifyMeAd
import playback.StoryPlaybackInfo
import model.StoryResponse
import repository.StoriesRepository
import mapper.StoryMapper
import oa.ApplyChangeBehaviour
import oa.AudioState
import oa.ControlsVisibility
import oa.DynamicData
import oa.ExperienceType
import oa.LinkBehaviour
import oa.StartMode
import oa.StoryFilter
import oa.StoryFormat
import analytics.AnalyticsTracker
import util.BundleKeys
import util.ParcelableData
import util.Preferences
import util.WindowUtils
import unnamed.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements StoryControls so pages can call back for navigation, closing and swipe control, and
 * listens for accessibility changes to show or hide page controls.
 */
@SuppressLint("ClickableViewAccessibility")
class SliderActivity : BaseActivity(), StoryControls, AccessibilityManager.AccessibilityStateChangeListener {

    private lateinit var viewPager2: ViewPager2
    private var sourceId: String? = null
    /**
     * Read from the bundle in loadSlides; onStorySeen marks a story seen in the repository and
     * tracks it only when this is true.
     */
    private var markAsSeen = false

    private lateinit var storiesRepository: StoriesRepository
    private lateinit var sliderAdapter: StoryPagerAdapter
    private lateinit var accessibilityManager: AccessibilityManager

    /**
     * After a non-back key is handled, later key events are swallowed until an ACTION_UP arrives,
     * so one press triggers one action.
     */
    private var keyEventInProgress = false
    /**
     * Stays false until the first onStoryLoaded, which is the only load that pauses the current
     * slide's audio.
     */
    private var ready = false
    /**
     * Index recorded at the previous scroll-state change; when the index has moved since then,
     * fragments are told the story changed, using this old index.
     */
    private var pendingPosition: Int? = null
    /**
     * Set by onPreventSwipe and cleared in handleGesture when a touch ends or is cancelled.
     */
    private var swipePrevented = false

    private var experienceType: ExperienceType? = null
    /**
     * Holds -1 until loadSlides sets the start index; the page-change callback, key handling and
     * the JavaScript interface all read or move it.
     */
    private var currentPosition = AtomicInteger(-1)
    /**
     * Pages add and remove themselves through addScrollablePage and removeScrollablePage;
     * broadcasts go to every page in this list, with the current index.
     */
    private val scrollablePages = ArrayList<ScrollablePage>()

    /**
     * The same instance is returned by javaScriptInterface() and used by advance().
     */
    private val cytezoJavaScriptInterface: CytezoJavaScriptInterface = CytezoJsInterface()
    private val pageChangeListener = PageChangeListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an initialized SDK, the activity closes at once, before any view or adapter is
        // set up.
        if (!AppHolder.isInitialized()) {
            supportFinishAfterTransition()
            return
        }

        window.decorView.setBackgroundColor(AppHolder.instance.backgroundColor)
        setContentView(R.layout.cytezo_slider)

        accessibilityManager = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
        // The listener is removed again in onDestroy.
        accessibilityManager.addAccessibilityStateChangeListener(this)
        sliderAdapter = StoryPagerAdapter(this, WeakReference(this))

        // An offscreen limit of 1 keeps one page on each side of the current one created.
        viewPager2 = findViewById<ViewPager2>(R.id.pager).apply { offscreenPageLimit = 1 }

        // Every gesture phase goes to handleGesture, which acts only on ACTION_UP or
        // ACTION_CANCEL.
        findViewById<GestureOverlayView>(R.id.gestureOverlay).addOnGestureListener(object : GestureOverlayView.OnGestureListener {
            override fun onGesture(overlay: GestureOverlayView, event: MotionEvent) {
                handleGesture(event)
            }

            override fun onGestureCancelled(overlay: GestureOverlayView, event: MotionEvent) {
                handleGesture(event)
            }

            override fun onGestureEnded(overlay: GestureOverlayView, event: MotionEvent) {
                handleGesture(event)
            }

            override fun onGestureStarted(overlay: GestureOverlayView, event: MotionEvent) {
                handleGesture(event)
            }
        })
        viewPager2.registerOnPageChangeCallback(pageChangeListener)
        // Turns off nested scrolling on the RecyclerView that ViewPager2 holds as a child, so its
        // scrolls are not offered to nested-scrolling parents.
        viewPager2.children.filterIsInstance<RecyclerView>().firstOrNull()?.isNestedScrollingEnabled = false

        // These listeners on the shared AppHolder refer back to this activity and are cleared in
        // onDestroy.
        AppHolder.instance.storyEventListener = object : StoryEventListener {
            override fun onNotification(title: String, message: String?, duration: Double) {
                scrollablePages.forEach { it.showNotification(currentPosition.get(), title, message, duration) }
            }
        }

        AppHolder.instance.sdkListener = object : SdkListener {
            override fun onCloseRequested() {
                // If the index matches no slide, such as -1 before loading, the close request does
                // nothing.
                val story = sliderAdapter.slides.getOrNull(currentPosition.get())
                story?.let { finishWithStory(it.entity.widgetId, it.entity.id) }
            }

            override fun onControlsVisibilityChanged(controlsVisibility: ControlsVisibility) {
                // Pages are paused when controls become HIDDEN and resumed for any other
                // visibility.
                scrollablePages.forEach { it.pausePlayback(controlsVisibility == ControlsVisibility.HIDDEN) }
            }

            override fun onStartModeChanged(mode: StartMode) {
                scrollablePages.forEach { it.resumeStory(mode == StartMode.FROM_BEGINNING) }
            }
        }

        // loadSlides runs inside lifecycleScope once the lifecycle is at least CREATED.
        lifecycleScope.launch {
            lifecycle.whenStateAtLeast(Lifecycle.State.CREATED) {
                loadSlides()
            }
        }
    }

    override fun onDestroy() {
        // Closed before the views were set up: nothing to release.
        if (!this::viewPager2.isInitialized) return super.onDestroy()
        // The callback is unregistered and the adapter is detached before the listeners are
        // cleared.
        viewPager2.unregisterOnPageChangeCallback(pageChangeListener)
        viewPager2.adapter = null
        accessibilityManager.removeAccessibilityStateChangeListener(this)

        // Listeners are cleared only while the SDK is still initialized, because AppHolder.instance is not
        // reached otherwise.
        if (AppHolder.isInitialized()) {
            AppHolder.instance.sdkListener = null
            AppHolder.instance.storyEventListener = null
        }

        super.onDestroy()
    }

    private suspend fun loadSlides() {
        // Without a data bundle, loading stops here and the pager never gets an adapter.
        val extras = intent?.getBundleExtra(BundleKeys.data()) ?: return

        val parcelableData = extras.getParcelable<ParcelableData>(BundleKeys.parcelableData())
        WindowUtils.applyParcelableData(parcelableData, window)

        markAsSeen = extras.getBoolean("item_mark_as_seen", false)

        // A missing widget or story id reads as 0.
        val widgetId = extras.getLong(BundleKeys.widgetId(), 0)
        val storyId = extras.getLong("id", 0)
        val spacingStart = extras.getInt(BundleKeys.pageSpacingStart())
        val spacingEnd = extras.getInt(BundleKeys.pageSpacingEnd())
        sourceId = extras.getString(BundleKeys.sourceId())
        experienceType = ExperienceType.fromKey(extras.getString("experience_type"))
        // SHORTS uses a vertical pager drawn into the short-edge display cutout; every other type
        // pages horizontally with the depth transformer.
        if (experienceType == ExperienceType.SHORTS) {
            viewPager2.orientation = ViewPager2.ORIENTATION_VERTICAL
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        } else {
            viewPager2.orientation = ViewPager2.ORIENTATION_HORIZONTAL
            viewPager2.canScrollVertically(-1)
            viewPager2.setPageTransformer(DepthPageTransformer())
        }
        sliderAdapter.presentationMode = experienceType

        val playbackInfo = extras.getParcelable<StoryPlaybackInfo>(BundleKeys.playbackInfo())
        // Array elements that are not DynamicData are dropped.
        val dynamicData = extras.getParcelableArray(BundleKeys.dynamicData())?.filterIsInstance<DynamicData>()?.toTypedArray()
        sliderAdapter.pageBehaviours = dynamicData

        val applyChangeBehaviour = extras.getString(
            BundleKeys.applyChangeBehaviour(),
            ApplyChangeBehaviour.APPLY_CHANGE_FOR_SINGLE_STORY.value()
        )
        val linkBehaviour = extras.getString(
            BundleKeys.urlPresentationBehaviour(),
            LinkBehaviour.EXTERNAL_BROWSER.value()
        )

        sliderAdapter.urlPresentationBehaviour = LinkBehaviour.valueOf(linkBehaviour)
        // persistent defaults to true; dispatchKeyEvent reads it to decide whether volume keys
        // unmute the pages.
        sliderAdapter.audioControl = StoryAudioState(
            ApplyChangeBehaviour.valueOf(applyChangeBehaviour),
            AudioState.valueOf(extras.getString(BundleKeys.audioState(), AudioState.UNMUTED.value())),
            extras.getBoolean(BundleKeys.persistent(), true),
            widgetId
        )

        storiesRepository =
            StoriesRepository(widgetId, playbackInfo, AppHolder.instance.database)
        val storyList = SlideRegistry.instance.slides
        val storyGroup = storiesRepository.loadStoryGroup(widgetId)
        // Extra slides are merged only when a group was loaded and is enabled. CUSTOM groups turn
        // each ad into a Story, and other formats map each StoryResponse through StoryMapper.
        storyGroup?.let { group ->
            sliderAdapter.storyOptions = group
            if (group.isEnabled) {
                if (group.format == StoryFormat.CUSTOM) {
                    val newSlides = extras.getParcelableArray(BundleKeys.ads())?.map { (it as StorifyMeAd).toStory() }?.toTypedArray()
                    newSlides?.let { addAdsToList(storyList, it, group) }
                } else {
                    val newSlides = extras.getParcelableArray(BundleKeys.stories())?.map {
                        val entity = StoryMapper(widgetId, "", StoryFilter.ALL.value()).toEntity(it as StoryResponse)
                        Story(entity)
                    }?.toTypedArray()
                    newSlides?.let { addAdsToList(storyList, it, group) }
                }
            }
        }

        // The start index is the first slide whose id matches the requested id, or -1 if none
        // does.
        val position = storyList.indexOfFirst { it.entity.id == storyId }
        sliderAdapter.pageSpacingStart = spacingStart
        sliderAdapter.pageSpacingEnd = spacingEnd
        sliderAdapter.slides = storyList
        sliderAdapter.selectedIndex = position
        sliderAdapter.presentationId = sourceId
        currentPosition.set(position)

        // Attaching the adapter is posted to the pager's message queue, so it runs after this
        // method returns. An empty list closes the activity.
        viewPager2.post(::restorePosition)
        if (storyList.isEmpty()) {
            finish()
        }
    }

    fun addScrollablePage(scrollablePage: ScrollablePage) {
        scrollablePages.add(scrollablePage)
    }

    fun javaScriptInterface(): CytezoJavaScriptInterface = cytezoJavaScriptInterface

    fun removeScrollablePage(scrollablePage: ScrollablePage) {
        scrollablePages.remove(scrollablePage)
    }

    // Inserts the extra slides at evenly spaced positions, stopping at the group's limit.
    private fun addAdsToList(storyList: ArrayList<Story>, newSlides: Array<Story>, group: StoryGroup): Unit =
        newSlides.forEachIndexed { index, story ->
            val pos = index * group.interval + group.offset
            // Each slide's position counts the earlier inserts, and return leaves the whole
            // method. With interval 3, offset 1, maxCount 2 and five slides, the first extra slide
            // goes to 1 and the second to 4, and the third stops at the limit. A position past the
            // list's end stops all later slides too.
            if (storyList.size < pos || index >= group.maxCount) return
            storyList.add(pos, story)
        }

    private fun restorePosition() {
        viewPager2.adapter = sliderAdapter
        viewPager2.setCurrentItem(currentPosition.get(), false)
    }

    /**
     * Ends a swipe block started by onPreventSwipe once the touch is lifted or cancelled; it
     * always returns true.
     */
    private fun handleGesture(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_CANCEL
            || event?.action == MotionEvent.ACTION_UP) {
            if (swipePrevented) {
                swipePrevented = false
                viewPager2.isUserInputEnabled = true
                scrollablePages.forEach { page -> page.setSwipeBlocked(false) }
            }
        }
        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event == null) {
            return super.dispatchKeyEvent(event)
        }
        // The back key goes to default handling without touching keyEventInProgress.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event)
        }
        // For example, after a left press the matching up event resets the flag and is swallowed,
        // and the next press is handled again.
        if (keyEventInProgress) {
            if (event.action == KeyEvent.ACTION_UP) keyEventInProgress = false
            return false
        }
        keyEventInProgress = true
        when (event.keyCode) {
            // Volume keys unmute all pages only when the audio state is persistent, and the system
            // still handles the volume change.
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (sliderAdapter.audioControl.persistent)
                    scrollablePages.forEach { it.setSoundState(AudioState.UNMUTED, currentPosition.get()) }
                return super.dispatchKeyEvent(event)
            }

            KeyEvent.KEYCODE_ESCAPE -> closeSlider()
            KeyEvent.KEYCODE_DPAD_LEFT -> goToPrevious()
            KeyEvent.KEYCODE_DPAD_RIGHT -> goToNext()
            // M toggles based on the state last recorded in audioControl by the mute and unmute
            // callbacks.
            KeyEvent.KEYCODE_M -> {
                val state = sliderAdapter.audioControl.currentState
                val newState = if (state == AudioState.UNMUTED) AudioState.MUTED else AudioState.UNMUTED
                scrollablePages.forEach { it.setSoundState(newState, currentPosition.get()) }
            }

            KeyEvent.KEYCODE_SPACE ->
                scrollablePages.forEach { it.toggleStoryPlayback(currentPosition.get()) }

            else -> return super.dispatchKeyEvent(event)
        }
        // Keys handled above are not passed to the default dispatch.
        return false
    }

    /**
     * Falls back to a plain finish when the current index matches no slide.
     */
    override fun closeSlider() {
        val story = sliderAdapter.slides.getOrNull(currentPosition.get())
        if (story != null) {
            finishWithStory(story.entity.widgetId, story.entity.id)
        } else {
            supportFinishAfterTransition()
        }
    }

    /**
     * The transition starts first, then the close is tracked, and the app callback gets the slide
     * whose id matches, if one is in the adapter.
     */
    override fun finishWithStory(widgetId: Long, storyId: Long) {
        supportFinishAfterTransition()
        AnalyticsTracker.trackStoryClosed(widgetId, storyId)
        sliderAdapter.slides.firstOrNull { it.entity.id == storyId }?.let {
            AppHolder.instance.storyCallback?.onStoryClosed(it)
        }
    }

    override fun onAccessibilityStateChanged(enabled: Boolean) {
        // Controls are shown only while accessibility is enabled and an enabled service's id
        // contains "TalkBack".
        val controlsVisible = enabled && isTalkBackEnabled()
        scrollablePages.forEach { it.setControlsVisible(controlsVisible) }
    }

    override fun isTalkBackEnabled(): Boolean {
        val accessibilityServices =
            accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        return accessibilityServices.any { it.id.contains("TalkBack") }
    }

    override fun onSlideTouch(event: MotionEvent) {
        // Forwards a page's touch to this activity's own onTouchEvent.
        onTouchEvent(event)
    }

    /**
     * Each page gets the current index and opens its next slide from that point.
     */
    override fun goToNext() {
        scrollablePages.forEach { it.openNextSlide(currentPosition.get()) }
    }

    override fun goToPrevious() {
        scrollablePages.forEach { it.openPreviousSlide(currentPosition.get()) }
    }

    override fun disableSwipe() {
        viewPager2.isUserInputEnabled = false
    }

    override fun enableSwipe() {
        viewPager2.isUserInputEnabled = true
    }

    /**
     * Goes through the JavaScript interface, so it takes the same path as an advance requested by
     * the page.
     */
    override fun advance() {
        cytezoJavaScriptInterface.onOpenNextStory()
    }

    /**
     * With five slides, only position 4 is last; with none, only -1 matches.
     */
    override fun isLastSlide(position: Int): Boolean = position == sliderAdapter.slides.size - 1

    /**
     * Keeps currentPosition in step with swipes and tells fragments when the settled page has
     * changed.
     */
    inner class PageChangeListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            currentPosition.set(position)
        }

        override fun onPageScrollStateChanged(state: Int) {
            val position = currentPosition.get()
            // For example, if the pending index is 2 and the current one is 3, every
            // StoryPageFragment is told with 2, and then 3 becomes pending.
            if (pendingPosition != null && pendingPosition != position) {
                supportFragmentManager.fragments.forEach {
                    (it as? StoryPageFragment)?.notifyStoryChanged(pendingPosition!!)
                }
            }
            pendingPosition = position
            scrollablePages.forEach { it.onScrollStateChanged(state, position) }
        }
    }

    /**
     * Turns story events from the pages into navigation, storage access, seen and started marking,
     * and app callbacks.
     */
    protected inner class CytezoJsInterface : CytezoJavaScriptInterface() {
        /**
         * A failed ad clears the AppHolder cache and moves on as if the next story was requested.
         */
        override fun onAdFailed(json: JSONObject) {
            super.onAdFailed(json)
            AppHolder.instance.clearCache()
            onOpenNextStory()
        }

        override fun onAdLoaded(json: JSONObject) {
            super.onAdLoaded(json)
            AppHolder.instance.clearCache()
        }

        /**
         * SHORTS restarts the current story instead of moving. Otherwise, with 5 items and index 3
         * the pager moves to 4, and at 4 the activity finishes; with no adapter the count is 0, so
         * it finishes.
         */
        override fun onOpenNextStory() {
            super.onOpenNextStory()
            if (experienceType == ExperienceType.SHORTS) {
                scrollablePages.forEach { it.resumeStory(true) }
            } else {
                if (currentPosition.get() < (viewPager2.adapter?.itemCount ?: 0) - 1) {
                    viewPager2.setCurrentItem(currentPosition.incrementAndGet(), true)
                } else {
                    finishAfterTransition()
                }
            }
        }

        override fun onOpenPrevStory() {
            super.onOpenPrevStory()
            // At index 0 there is no earlier page, so the request acts as a back press.
            if (currentPosition.get() > 0) viewPager2.setCurrentItem(currentPosition.decrementAndGet(), true)
            else onBackPressedDispatcher.onBackPressed()
        }

        /**
         * Pager input stays off until handleGesture sees the touch end or get cancelled.
         */
        override fun onPreventSwipe() {
            swipePrevented = true
            viewPager2.isUserInputEnabled = false
            scrollablePages.forEach { it.setSwipeBlocked(true) }
        }

        /**
         * Opens a system chooser for sharing the link as plain text, then reports the share for
         * the slide with that id.
         */
        override fun onShareStory(id: Long, link: String) {
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, link)
            }
            startActivity(Intent.createChooser(shareIntent, null))
            sliderAdapter.slides.find { it.entity.id == id }?.let {
                AppHolder.instance.storyCallback?.onStoryShared(it)
            }
        }

        override fun onStorageClear(key: String) = Preferences.remove(key)

        /**
         * The stored value is pushed to every StoryPageFragment with the story id.
         */
        override fun onStorageGet(key: String, storyId: Long) {
            val value: String = Preferences.getString(key)
            supportFragmentManager.fragments.forEach {
                (it as? StoryPageFragment)?.passStorageValue(key, value, storyId)
            }
        }

        override fun onStorageSet(key: String, value: String) {
            Preferences.putString(key, value)
        }

        override fun onStoryClosed(json: JSONObject) {
            super.onStoryClosed(json)
            // The activity finishes only when the JSON carries both the widget and story keys.
            val widgetId = if (json.has("widget")) json.getLong("widget") else null
            widgetId?.let {
                val storyId = if (json.has("story")) json.getLong("story") else null
                storyId?.let {
                    finishWithStory(widgetId, storyId)
                }
            }
        }

        override fun onStoryLoaded(json: JSONObject) {
            super.onStoryLoaded(json)
            // Only the first load pauses the current slide's audio; later loads leave playback
            // alone.
            if (!ready) {
                scrollablePages.forEach { it.pauseSlideAudio(currentPosition.get()) }
            }
            ready = true
        }

        override fun onStoryMuted(json: JSONObject) {
            super.onStoryMuted(json)
            // Recorded here so the M key knows which state to toggle from.
            sliderAdapter.audioControl.currentState = AudioState.MUTED
        }

        override fun onStorySeen(json: JSONObject) {
            Logger.log(json.toString())
            // Seen messages without a story key are only logged.
            val id = if (json.has("story")) json.getLong("story") else null
            id?.let {
                lifecycleScope.launch {
                    // The repository write runs only when markAsSeen is set, but the opened
                    // callback fires either way, with the slide's index in the adapter.
                    if (markAsSeen) {
                        StorySeenRequest(id).let {
                            storiesRepository.markStorySeen(it)
                            AnalyticsTracker.trackStorySeen(it)
                        }
                    }
                    sliderAdapter.slides.find { it.entity.id == id }?.let {
                        AppHolder.instance
                            .storyCallback?.onStoryOpened(
                                it,
                                sliderAdapter.slides.indexOf(it)
                            )
                    }
                }
            }
        }

        override fun onStorySlideOpen(json: JSONObject) {
            super.onStorySlideOpen(json)
            // Every page gets the slide-progress JSON with the current index and the slide count.
            scrollablePages.forEach { it.handleSlideProgress(json, currentPosition.get(), sliderAdapter.slides.size) }
        }

        override fun onStoryStarted(id: Long) {
            // Runs in lifecycleScope, which is cancelled when the activity is destroyed, so a late
            // start event may go unrecorded.
            lifecycleScope.launch {
                val request = StoryId(id)
                storiesRepository.markStoryStarted(request)
                AnalyticsTracker.trackStoryStarted(request)
            }
        }

        override fun onStoryUnmuted(json: JSONObject) {
            super.onStoryUnmuted(json)
            // Recorded here so the M key knows which state to toggle from.
            sliderAdapter.audioControl.currentState = AudioState.UNMUTED
        }
    }
}
