/*
 * Shows a paged story viewer. It reads a Bundle of settings, builds the slide list (adding ads at
 * computed positions when enabled) and drives a ViewPager2 through a StoryPagerAdapter. Events
 * from the story web content arrive through a CytezoJavaScriptInterface object. They become page
 * moves, audio changes, storage reads and writes, analytics calls and closes, while keys and
 * touches arrive through handleKeyEvent and onTouch. Registered ScrollablePage objects get each
 * broadcast with the current page index kept in currentPage. onCreate must run before
 * onCreateView, because the view setup and the refresh use the adapter built there.
 */
package com.calbedex.android_sdk.ui.slider

import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.gesture.GestureOverlayView
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
import app.story.DepthPageTransformer
import app.story.GestureListener
import app.story.ScrollablePage
import app.story.SlideRegistry
import app.story.SliderEventsListener
import app.story.StoryControls
import app.story.StoryEventForwarder
import app.story.StoryAudioState
import app.story.StoryPagerAdapter
import app.story.CytezoJavaScriptInterface
import core.AppHolder
import com.calbedex.android_sdk.R
import core.StoryViewerListener
import util.BundleKeys
import util.ParcelableData
import util.Preferences
import util.WindowUtils
import com.fullstory.FS
import model.Story
import relation.StorifyMeAd
import entity.StoryGroup
import entity.StoryId
import playback.StoryPlaybackInfo
import repository.StoriesRepository
import mapper.StoryMapper
import oa.ApplyChangeBehaviour
import oa.AudioState
import oa.DynamicData
import oa.ExperienceType
import oa.LinkBehaviour
import oa.StoryFilter
import model.StoryResponse
import oa.StoryFormat
import oa.StoryType
import analytics.AnalyticsTracker
import unnamed.Logger
import tasks.StoryOpenCoroutine
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

@SuppressLint("ClickableViewAccessibility")
internal class StoryViewer : Fragment(), AccessibilityManager.AccessibilityStateChangeListener {
    private val logTag = "StoryViewer"

    /**
     * Cleared in onDestroyView, so notifications after the view is gone go nowhere.
     */
    private var storyViewerListener: StoryViewerListener?  = null

    fun setStoryViewerListener(storyViewerListener: StoryViewerListener){
        this.storyViewerListener = storyViewerListener
    }

    /**
     * Pager position of the selected slide, or -1 before any is set. It is written by
     * onPageSelected, the refresh and the advance and back helpers, and it is passed to every page
     * broadcast.
     */
    internal val currentPage = AtomicInteger(-1)
    /**
     * Page seen at the previous scroll-state change. It stays null until the first change, so the
     * first change never reports a previous story.
     */
    private var pageIndex: Int? = null
    /**
     * Pages add and remove themselves through addScrollablePage and removeScrollablePage.
     * Broadcasts go to all of them with the current index, so each page decides whether the call
     * concerns it.
     */
    internal val scrollablePages = arrayListOf<ScrollablePage>()
    /**
     * Id of the last selected slide. updateArguments compares an incoming id with it, so a Bundle
     * for the story already on screen does not rebuild the viewer.
     */
    private var currentStoryId = -1L

    private lateinit var viewPager2: ViewPager2
    internal lateinit var sliderAdapter: StoryPagerAdapter
    internal lateinit var storiesRepository: StoriesRepository
    /**
     * Settings for the current build. It stays empty until updateArguments stores a Bundle, and
     * refreshStoryViewer does nothing while it is empty.
     */
    private var arguments: Bundle  = Bundle()

    private var storyGroupKey: String? = null

    private var experienceType: ExperienceType? = null
    private var accessibilityManager: AccessibilityManager? = null
    /**
     * Lets onStoryLoaded pause slide audio only on the first load after each rebuild.
     */
    private var storyLoaded: Boolean = false
    internal var markedAsSeen = false
    /**
     * Set by markFinishing. close then skips removing the fragment but still tells the listener.
     */
    private var finishing: Boolean = false
    /**
     * Stops registerSdkListeners from installing the forwarders a second time when updateArguments
     * calls it again.
     */
    private var listenersRegistered: Boolean = false
    /**
     * Built while the fields are initialised. The object reads the other fields only when its
     * methods run, so the later fields are set by then.
     */
    internal val controlsCallback = createControlsCallback()
    private var hasAds: Boolean = false

    private fun createControlsCallback(): StoryControls {
        return object: StoryControls {
            override fun goToPrevious() {
                // Every page gets the current index and only the page at that index is expected to
                // act.
                scrollablePages.forEach { slide -> slide.openPreviousSlide(currentPage.get()) }
            }

            override fun goToNext() {
                scrollablePages.forEach { slide -> slide.openNextSlide(currentPage.get()) }
            }

            override fun advance() {
                // Goes through the same handler as the web "open next story" event, so the step
                // ends in advanceOrClose.
                eventCallback.onOpenNextStory()
            }

            override fun isTalkBackEnabled(): Boolean {
                // A null or empty list means no service is enabled. Otherwise TalkBack is detected
                // when any enabled service id contains "TalkBack".
                val services = accessibilityManager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                return when{
                    services.isNullOrEmpty() -> false
                    else -> services.any { it.id.contains("TalkBack") }
                }
            }

            override fun disableSwipe() {
                // Turns off user swiping only; setCurrentItem calls from this class still change
                // the page.
                viewPager2.isUserInputEnabled = false
            }

            override fun enableSwipe() {
                viewPager2.isUserInputEnabled = true
            }

            override fun onSlideTouch(event: MotionEvent) {
                val activity = activity
                // Touches are passed on only when the host is a StoryViewerActivity; other hosts
                // ignore them.
                if(activity is StoryViewerActivity){
                    activity.onTouchEvent(event)
                }
            }

            override fun isLastSlide(index: Int): Boolean {
                // With 4 slides, only index 3 counts as the last one.
                return index == sliderAdapter.slides.size -1
            }

            /**
             * Closes first, then reports the close. The closed callback fires only if a loaded
             * slide has a matching id.
             */
            override fun finishWithStory(widgetId: Long, storyId: Long) {
                close()
                AnalyticsTracker.trackStoryClosed(widgetId, storyId)
                sliderAdapter.slides.firstOrNull { it.entity.id == storyId }?.let {
                    AppHolder.instance.storyCallback?.onStoryClosed(it)
                }
            }
        }
    }

    /**
     * True only between onPreventSwipe and the next ACTION_UP or ACTION_CANCEL seen by onTouch.
     */
    private var swipePrevented: Boolean = false

    /**
     * Set after a key action runs and cleared on that key's ACTION_UP, so one press acts once even
     * though both down and up events arrive.
     */
    private var keyHandled = false

    private val pageChangeCallback = createPageChangeCallback()

    private fun createPageChangeCallback(): OnPageChangeCallback {
        return object : OnPageChangeCallback() {

            override fun onPageSelected(position: Int) {
                // Stored before notifying, so the listener and any broadcast it triggers already
                // see the new index.
                currentPage.set(position)
                notifyPageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                val currentPage = currentPage.get()
                val previousPage = pageIndex
                // If the page moved from 1 to 2, every StoryPageFragment child is told about page
                // 1 so the page that was left can react.
                if (previousPage != null && previousPage != currentPage) {
                    childFragmentManager.fragments.forEach {
                        if(it is StoryPageFragment){
                            it.notifyStoryChanged(previousPage)
                        }
                    }
                }
                // Remembered before the broadcast, so the next scroll-state change compares
                // against this page.
                pageIndex = currentPage
                scrollablePages.forEach { slide -> slide.onScrollStateChanged(state, currentPage) }
            }
        }
    }

    fun close() {
        try {
            // When the host is already finishing (markFinishing), no removal transaction is
            // committed.
            if (!finishing) {
                parentFragmentManager.beginTransaction().remove(this@StoryViewer).commit()
            }

            // The listener is told even when the removal was skipped.
            storyViewerListener?.onStoryViewerClosed()

        } catch (ex: Exception) {
            // Any failure from the transaction or the listener is logged and swallowed, so close
            // never throws to its callers.
            FS.log_e(logTag, ex.message, ex)
        }
    }

    override fun onAccessibilityStateChanged(enabled: Boolean) {
        // Controls show only when accessibility is on and TalkBack is among the enabled services.
        val controlsVisible = enabled && controlsCallback.isTalkBackEnabled()
        scrollablePages.forEach { it.setControlsVisible(controlsVisible) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an initialised AppHolder the fragment closes itself at once and skips building
        // the adapter and listeners.
        if (AppHolder.isInitialized().not()) {
            close()
            return
        }
        accessibilityManager = requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        accessibilityManager?.addAccessibilityStateChangeListener(this)

        // The adapter gets the controls through a WeakReference.
        sliderAdapter = StoryPagerAdapter(this, pagerListener = WeakReference(controlsCallback))
        registerSdkListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Not attached here; the container adds the view.
        val view = inflater.inflate(R.layout.cytezo_story_viewer, container, false)

        view.setBackgroundColor(AppHolder.instance.backgroundColor)

        viewPager2 = view.findViewById(R.id.pager)
        // Keeps one neighbouring page on each side alive, so slides next to the current one stay
        // loaded.
        viewPager2.offscreenPageLimit = 1
        viewPager2.registerOnPageChangeCallback(pageChangeCallback)

        // The internal RecyclerView of ViewPager2 has nested scrolling turned off.
        viewPager2.children.firstOrNull { it is RecyclerView }?.let { recyclerView ->
            (recyclerView as? RecyclerView)?.isNestedScrollingEnabled = false
        }

        view.findViewById<GestureOverlayView>(R.id.gestureOverlay).run {
            // Gestures drawn on the overlay are handled by a GestureListener tied to this
            // fragment.
            addOnGestureListener(GestureListener(this@StoryViewer))
        }

        // Builds the slides only if updateArguments already stored a Bundle. Otherwise the later
        // updateArguments call does it.
        refreshStoryViewer()
        return view
    }

    override fun onDestroyView() {
        storyViewerListener = null

        accessibilityManager?.removeAccessibilityStateChangeListener(this)
        // The pager is lateinit and is only set if onCreateView ran, so it is checked before being
        // unregistered and detached.
        if (this@StoryViewer::viewPager2.isInitialized) {
            viewPager2.unregisterOnPageChangeCallback(pageChangeCallback)
            viewPager2.adapter = null
        }
        if (AppHolder.isInitialized()) {
            // Clears the forwarders installed by registerSdkListeners.
            AppHolder.instance.setSdkListener(null)
            AppHolder.instance.setStoryEventListener(null)
        }
        super.onDestroyView()
    }

    fun getEventCallback() = eventCallback

    /**
     * Each handler below first calls the base handler where shown, then updates this viewer.
     */
    private val eventCallback = getCytezoJavaScriptInterface()

    private fun getCytezoJavaScriptInterface(): CytezoJavaScriptInterface {
        return object : CytezoJavaScriptInterface(){
            override fun onStoryMuted(data: JSONObject) {
                super.onStoryMuted(data)
                // Keeps the adapter's audio state in step with what the web content reports.
                sliderAdapter.audioControl.currentState = AudioState.MUTED
            }

            override fun onStoryUnmuted(data: JSONObject) {
                super.onStoryUnmuted(data)
                sliderAdapter.audioControl.currentState = AudioState.UNMUTED
            }

            /**
             * Blocks swiping until the touch ends. onTouch clears this on ACTION_UP or
             * ACTION_CANCEL, but only when swipePrevented was set here.
             */
            override fun onPreventSwipe() {
                swipePrevented = true

                viewPager2.isUserInputEnabled = false
                scrollablePages.forEach { it.setSwipeBlocked(true) }
            }

            override fun onStorySeen(data: JSONObject) {
                Logger.log(data.toString())

                // The "story" key is optional; without it nothing is reported.
                val storyId = if (data.has("story")) data.getLong("story") else null

                storyId?.let {
                    reportStorySeen(it)
                }
            }

            override fun onStoryStarted(storyId: Long) {
                // Runs in the fragment's lifecycle scope, so the work is cancelled when the
                // fragment is destroyed. The story is marked as started in the repository before
                // the analytics call.
                lifecycleScope.launch {
                    val story = StoryId(storyId)
                    storiesRepository.markStoryStarted(story)
                    AnalyticsTracker.trackStoryStarted(story)
                }
            }

            override fun onStoryClosed(data: JSONObject) {
                super.onStoryClosed(data)

                // Both "widget" and "story" must be present before finishWithStory runs; if either
                // is missing nothing closes.
                val widgetId = if (data.has("widget")) data.getLong("widget") else null
                widgetId?.let { wId ->
                    val storyId = if (data.has("story")) data.getLong("story") else null
                    storyId?.let { sId ->
                        controlsCallback.finishWithStory(wId, sId)
                    }
                }
            }

            override fun onStoryLoaded(data: JSONObject) {
                super.onStoryLoaded(data)
                // storyLoaded is reset by updateArguments only when the story id changes.
                if (!storyLoaded) scrollablePages.forEach { it.pauseSlideAudio(currentPage.get()) }
                storyLoaded = true
            }

            override fun onStorySlideOpen(data: JSONObject) {
                super.onStorySlideOpen(data)
                scrollablePages.forEach {
                    // The slide count is passed so each page can judge progress against the whole
                    // list.
                    it.handleSlideProgress(data, currentPage.get(), sliderAdapter.slides.size)
                }
            }

            override fun onShareStory(storyId: Long, link: String) {
                shareStory(storyId, link)
            }

            override fun onAdFailed(data: JSONObject) {
                super.onAdFailed(data)
                // A failed ad clears the cache and moves on to the next story, or closes on the
                // last one.
                skipFailedAd()
            }

            override fun onAdLoaded(data: JSONObject) {
                super.onAdLoaded(data)
                AppHolder.instance.clearCache()
            }

            override fun onOpenNextStory() {
                super.onOpenNextStory()
                advanceOrClose()
            }

            override fun onOpenPrevStory() {
                super.onOpenPrevStory()
                goPrevious()
            }

            override fun onStorageGet(key: String, storyId: Long) {
                // The stored value is sent to every StoryPageFragment child with the story id, so
                // each page can check whether the request was its own.
                val value = Preferences.getString(key)

                childFragmentManager.fragments.forEach {
                    if(it is StoryPageFragment){
                        it.passStorageValue(key, value, storyId)
                    }
                }

            }

            override fun onStorageClear(key: String) {
                Preferences.remove(key)
            }

            override fun onStorageSet(key: String, value: String) {
                Preferences.putString(key, value)
            }
        }
    }

    fun markFinishing() {
        // Must be called before close when the host is going away, so close does not commit a
        // fragment removal.
        finishing = true
    }

    internal fun addScrollablePage(scrollablePage: ScrollablePage) {
        scrollablePages.add(scrollablePage)
    }

    internal fun removeScrollablePage(scrollablePage: ScrollablePage) {
        scrollablePages.remove(scrollablePage)
    }

    fun updateArguments(bundle: Bundle) {
        // Registers the forwarders if they are not registered yet, even when the id matches and
        // nothing is rebuilt.
        registerSdkListeners()
        // A Bundle without "id" reads as 0. That differs from the initial -1, so the first call
        // always rebuilds.
        val newStoryId = bundle.getLong("id", 0)
        if (newStoryId != currentStoryId) {
            storyLoaded = false
            arguments = bundle
            refreshStoryViewer()
        }
    }

    internal fun handleKeyEvent(event: KeyEvent?): Boolean? {
        // Null means the key was not handled and should go to the system. Back is passed on this
        // way so the host can react to it.
        event ?: return null
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return null
        if (keyHandled) {
            if (event.action == KeyEvent.ACTION_UP) {
                keyHandled = false
            }
            // While a handled key is held, repeat downs are swallowed. Its ACTION_UP clears the
            // flag and is swallowed too.
            return false
        }
        when (event.keyCode) {
            KeyEvent.KEYCODE_ESCAPE -> close()
            KeyEvent.KEYCODE_DPAD_RIGHT -> controlsCallback.goToNext()
            KeyEvent.KEYCODE_DPAD_LEFT -> controlsCallback.goToPrevious()
            KeyEvent.KEYCODE_SPACE -> {
                scrollablePages.forEach { page ->
                    page.toggleStoryPlayback(currentPage.get())
                }
            }
            KeyEvent.KEYCODE_M -> {
                // Any state other than UNMUTED counts as muted here, so the toggle turns it to
                // UNMUTED.
                val newState = if (sliderAdapter.audioControl.currentState == AudioState.UNMUTED) {
                    AudioState.MUTED
                } else {
                    AudioState.UNMUTED
                }
                scrollablePages.forEach { page ->
                    page.setSoundState(newState, currentPage.get())
                }
            }
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // Only a persistent audio setting lets a volume key unmute the current page.
                if (sliderAdapter.audioControl.persistent)
                    scrollablePages.forEach { it.setSoundState(AudioState.UNMUTED, currentPage.get()) }
                // volume keys are still passed on to the system
                return null
            }
            else -> return null
        }
        // Reached only for Escape, the left and right D-pad keys, Space and M; the event is
        // reported back as false.
        keyHandled = true
        return false
    }

    private fun registerSdkListeners() {
        // The flag is never cleared in this class, so the forwarders are installed at most once
        // per instance.
        if (AppHolder.isInitialized() && listenersRegistered.not()) {
            AppHolder.instance.setStoryEventListener(StoryEventForwarder(this))
            AppHolder.instance.setSdkListener(SliderEventsListener(this))

            listenersRegistered = true
        }
    }

    private fun refreshStoryViewer() {
        // Needs a stored Bundle and an inflated pager; otherwise the call does nothing.
        if(!arguments.isEmpty()) {
            if (this@StoryViewer::viewPager2.isInitialized) {
                lifecycleScope.launch {
                    // The block runs while the lifecycle is at least CREATED and is cancelled on
                    // destroy. Each call of this method launches its own coroutine.
                    lifecycle.repeatOnLifecycle(Lifecycle.State.CREATED) {
                        val data = arguments
                        val parcelableData = data.getParcelable<ParcelableData?>(BundleKeys.parcelableData())
                        // Window settings from the Bundle are applied to the host activity before
                        // the pager is set up.
                        WindowUtils.applyParcelableData(parcelableData, requireActivity().window)

                        markedAsSeen = data.getBoolean("item_mark_as_seen", false)
                        // Missing widget and story ids read as 0, so no slide matches a missing
                        // story id.
                        val widget = data.getLong(BundleKeys.widgetId(), 0)
                        val storyId = data.getLong("id", 0)

                        val start = data.getInt(BundleKeys.pageSpacingStart(), 0)
                        val end = data.getInt(BundleKeys.pageSpacingEnd(), 0)

                        storyGroupKey = data.getString(BundleKeys.sourceId())

                        experienceType = ExperienceType.fromKey(
                            data.getString("experience_type")
                        )

                        when (experienceType) {
                            // Shorts scroll vertically and draw into the short-edge display
                            // cutout; other types scroll horizontally with a depth transition.
                            ExperienceType.SHORTS -> {
                                viewPager2.orientation = ViewPager2.ORIENTATION_VERTICAL
                                requireActivity().window.attributes.layoutInDisplayCutoutMode =
                                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                            }
                            else -> {
                                viewPager2.orientation = ViewPager2.ORIENTATION_HORIZONTAL
                                viewPager2.canScrollVertically(-1)
                                viewPager2.setPageTransformer(DepthPageTransformer())
                            }
                        }
                        sliderAdapter.presentationMode = experienceType

                        val playbackInfo = data.getParcelable<StoryPlaybackInfo?>(
                            BundleKeys.playbackInfo()
                        )

                        val dynamicData = data.getParcelableArray(BundleKeys.dynamicData())

                        // Entries of any type other than DynamicData are dropped; a missing array
                        // leaves the behaviours null.
                        sliderAdapter.pageBehaviours = dynamicData?.filterIsInstance<DynamicData>()?.toTypedArray()

                        val behaviour = data.getString(BundleKeys.applyChangeBehaviour(), ApplyChangeBehaviour.APPLY_CHANGE_FOR_SINGLE_STORY.value())
                        val linkBehaviour = data.getString(BundleKeys.urlPresentationBehaviour(), LinkBehaviour.EXTERNAL_BROWSER.value())
                        // Enum valueOf throws IllegalArgumentException when a stored name does not
                        // match a constant.
                        sliderAdapter.urlPresentationBehaviour = LinkBehaviour.valueOf(linkBehaviour)


                        val defaultState = data.getString(BundleKeys.audioState(), AudioState.UNMUTED.value())
                        val newStoryPersistAudio = data.getBoolean(BundleKeys.persistent(), true)
                        // The audio state is rebuilt from the Bundle on each refresh, so mute
                        // choices come back to the Bundle's defaults.
                        sliderAdapter.audioControl = StoryAudioState(
                            behaviour = ApplyChangeBehaviour.valueOf(behaviour),
                            defaultState = AudioState.valueOf(defaultState),
                            persistent = newStoryPersistAudio,
                            widgetId = widget
                        )

                        storiesRepository = StoriesRepository(
                            widgetId = widget,
                            storyPlaybackInfo = playbackInfo,
                            database = AppHolder.instance.database
                        )

                        // Ads are added to this list. notifyPageSelected later reads the list from
                        // the registry again, so pager positions and registry indices must match.
                        val stories = SlideRegistry.instance.slides
                        storiesRepository.loadStoryGroup(widget)?.let { storyGroup ->
                            sliderAdapter.storyOptions = storyGroup
                            if (storyGroup.isEnabled) {
                                // Set when the group has ads enabled, even if the Bundle carries
                                // no ad array.
                                hasAds = true
                                if (storyGroup.format == StoryFormat.CUSTOM) {
                                    // Custom-format ads are cast to StorifyMeAd. An element of any
                                    // other type throws ClassCastException.
                                    val advertisements =
                                        data.getParcelableArray(BundleKeys.ads())
                                    advertisements?.let { ads ->
                                        val adStories = ads.map {
                                            (it as StorifyMeAd).toStory()
                                        }.toTypedArray()
                                        insertAds(stories, adStories, storyGroup)
                                    }
                                } else {
                                    // For other formats the ads arrive as story responses and are
                                    // mapped like regular stories, with an empty group name and
                                    // the ALL filter.
                                    val advertisements = data.getParcelableArray(BundleKeys.stories())
                                    advertisements?.let { storyResponses ->
                                        val adStories = storyResponses.map { response ->
                                            val mapper = StoryMapper(
                                                storyGroupId = widget,
                                                groupName = "",
                                                filter = StoryFilter.ALL.value()
                                            )

                                            val storyEntity = mapper.toEntity(response as StoryResponse)
                                            Story(storyEntity)
                                        }.toTypedArray()
                                        insertAds(stories, adStories, storyGroup)
                                    }
                                }
                            }
                        }
                        // indexOf(null) gives -1 when no slide has the requested id, so
                        // currentPage and selectedIndex become -1.
                        val startIndex = stories.indexOf(stories.firstOrNull { it.entity.id == storyId })
                        sliderAdapter.pageSpacingStart = start
                        sliderAdapter.pageSpacingEnd = end
                        sliderAdapter.slides = stories
                        sliderAdapter.selectedIndex = startIndex
                        sliderAdapter.presentationId = storyGroupKey
                        currentPage.set(startIndex)
                        // Posted to the pager's queue, so the adapter is attached and the page
                        // chosen after this block has set all adapter fields.
                        viewPager2.post {
                            setAdapterAndPage()
                        }
                        // With no slides, the viewer closes right after posting the adapter.
                        if (stories.isEmpty()) {
                            close()
                        }
                    }
                }
            }
        }
    }

    private fun setAdapterAndPage() {
        viewPager2.adapter = sliderAdapter
        // smoothScroll false opens the start slide directly instead of animating there.
        viewPager2.setCurrentItem(currentPage.get(), false)
    }

    private fun insertAds(
        stories: ArrayList<Story>,
        adStories: Array<Story>,
        storyGroup: StoryGroup
    ) {
        adStories.forEachIndexed { index, story ->
            val adPosition: Int = storyGroup.offset + (storyGroup.interval * index)
            when {
                // A position past the end of the list also ends the loop, so no later ad is tried.
                stories.size >= adPosition && index < storyGroup.maxCount -> {
                    stories.add(adPosition, story)
                }
                else -> return
            }
        }
    }

    internal fun onTouch(event: MotionEvent?): Boolean {
        // Every event is reported as consumed. Only the end or cancel of a touch has any effect.
        return when (event?.action) {
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                // Swiping is restored only if onPreventSwipe blocked it, so a block from
                // disableSwipe stays in place.
                if (swipePrevented) {
                    swipePrevented = false
                    viewPager2.isUserInputEnabled = true
                    scrollablePages.forEach { it.setSwipeBlocked(false) }
                }
                true
            }
            else -> true
        }
    }

    private fun skipFailedAd() {
        AppHolder.instance.clearCache()
        controlsCallback.advance()
    }

    private fun notifyPageSelected(pageIndex: Int) {
        val slides = SlideRegistry.instance.slides
        // The pager position indexes the registry list directly, so the list must hold the same
        // slides, ads included, as the adapter.
        val slide = slides[pageIndex]

        if (hasAds) {
            // When ads are present, only regular stories are reported, with ad pages left out of
            // the index. For [story, ad, story, story] at position 3, one ad is found at or before
            // it, so index 2 is reported; ad pages report nothing.
            if (slide.entity.type == StoryType.DEFAULT) {
                var actualIndex: Int = pageIndex
                for (i in pageIndex downTo 0) {
                    if (slides[i].entity.type == StoryType.AD) {
                        actualIndex--
                    }
                }
                storyViewerListener?.onStoryPageSelected(slide.entity, actualIndex)
            }
        } else {
            storyViewerListener?.onStoryPageSelected(slide.entity, pageIndex)
        }

        // Updated for ad pages too, so updateArguments compares against whatever page is on
        // screen.
        currentStoryId = slide.entity.id
    }

    private fun advanceOrClose() {
        when (experienceType) {
            // Shorts never page forward here; the pages restart their story from the start.
            ExperienceType.SHORTS -> scrollablePages.forEach { it.resumeStory(fromBeginning = true) }
            else -> {
                // With no adapter the count is 0 and the viewer closes. With 4 pages, position 2
                // moves to 3, and position 3 closes.
                val maxPage = viewPager2.adapter?.itemCount ?: 0
                if (currentPage.get() < maxPage - 1) {
                    currentPage.incrementAndGet()
                    viewPager2.setCurrentItem(currentPage.get(), true)
                } else {
                    close()
                }
            }
        }
    }

    private fun goPrevious() {
        // Going back from the first page closes the viewer instead of staying put.
        if (currentPage.get() > 0) {
            currentPage.decrementAndGet()
            viewPager2.setCurrentItem(currentPage.get(), true)
        } else {
            close()
        }
    }

    private fun reportStorySeen(storyId: Long?) {
        // A null id does nothing; otherwise the seen work runs in the lifecycle scope and stops if
        // the fragment is destroyed.
        storyId?.let { sId ->
            this@StoryViewer.lifecycleScope.launch {
                StoryOpenCoroutine(this@StoryViewer, sId)
            }
        }
    }

    /**
     * The share callback matches slides by the shared story id. It fires only when such a slide
     * exists.
     */
    private fun shareStory(storyId: Long, url: String) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        // A null chooser title lets the system pick its own title; the link is sent as plain text.
        startActivity(Intent.createChooser(sendIntent, null))

        sliderAdapter.slides.firstOrNull { it.entity.id == storyId }?.let {
            AppHolder.instance.storyCallback?.onStoryShared(it)
        }
    }
}
