/*
 * Shows one story of a pager as a web page and carries the screen's commands into that page as
 * JavaScript calls. newInstance sets the page's state directly on the fragment; onCreateView
 * builds the web view, its client, the JavaScript bridge and an accessibility delegate.
 * onViewCreated registers the page with its host, a SliderActivity or a parent StoryViewer, loads
 * the page URL, and attaches a touch handler once the view is laid out. onDestroyView unregisters
 * the page and releases the web view. The paused flag records the last pause or resume sent, which
 * is how toggleStoryPlayback chooses.
 */
package com.calbedex.android_sdk.ui.slider

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.story.CytezoJavaScriptInterface
import app.story.HorizontalStoryTouchHandler
import app.story.ScrollablePage
import app.story.StoryAccessibilityDelegate
import app.story.StoryAudioState
import app.story.StoryControls
import app.story.StoryProgressStore
import app.story.StoryTouchBehaviour
import app.story.StoryTouchHandler
import app.stories.UrlWebViewClient
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.ui.view.CytezoWebView
import core.AppHolder
import entity.StoryGroup
import model.Story
import oa.AudioState
import oa.DynamicData
import oa.ExperienceType
import oa.LinkBehaviour
import org.json.JSONObject
import util.FontLoader
import java.lang.ref.WeakReference

/**
 * One story of the pager: its page in a web view. The page talks to the screen through the
 * screen's JavaScript interface, and the screen drives the page through [ScrollablePage]; the
 * screen calls every page with its current position, and a page acts only on calls about itself.
 */
class StoryPageFragment : Fragment(), ScrollablePage {
    /**
     * Set in onCreateView; the other methods check isInitialized before touching it.
     */
    lateinit var webView: CytezoWebView
    /**
     * Set only by newInstance and not kept in the fragment's arguments.
     */
    private lateinit var slide: Story
    /**
     * Index of this page in the pager, compared with the position each screen command carries.
     */
    private var position = 0
    private lateinit var audioControl: StoryAudioState
    private lateinit var linkBehaviour: LinkBehaviour
    /**
     * A weak reference, so the page does not keep the screen from being collected.
     */
    private var controls: WeakReference<StoryControls>? = null
    /**
     * Encoded into the URL's dynamic-data parameter.
     */
    private var pageBehaviours: Array<DynamicData>? = null
    /**
     * SHORTS selects the vertical touch handler; any other mode selects the horizontal one.
     */
    private var mode = ExperienceType.STORY
    private var spacingStart = 0
    private var spacingEnd = 0
    private lateinit var webViewClient: UrlWebViewClient
    /**
     * Null until the post in onViewCreated has run.
     */
    private var touchHandler: StoryTouchBehaviour? = null
    /**
     * True after pausePage and false after resumePage, whatever the page itself did.
     */
    private var paused = false
    /**
     * Adds accessibility_mode=true to the URL while set.
     */
    private var controlsVisible = false

    private val storyId: Long
        get() = slide.entity.id

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A page the pager restores after process death has no story; the screen rebuilds its pages.
        if (!this::slide.isInitialized) return null
        // Not attached to the container: the pager adds the view itself.
        val view = inflater.inflate(R.layout.cytezo_story_page, container, false)
        // Relative padding: start is the left side in left-to-right layouts and the right side in
        // right-to-left ones.
        view.setPaddingRelative(spacingStart, 0, spacingEnd, 0)
        webView = view.findViewById(R.id.webView)
        webView.setBackgroundColor(AppHolder.getInstance().backgroundColor)
        // The client calls back with this lambda, which applies this story's audio state to the
        // web view.
        webViewClient = UrlWebViewClient(requireActivity(), linkBehaviour) {
            audioControl.applyMute(storyId, webView)
        }
        // The client is kept in a field so that onResume and onPause can tell it whether the page
        // is visible.
        webView.webViewClient = webViewClient
        // With no host bridge, the page gets no JavaScript interface.
        bridge()?.let { webView.addJavascriptInterface(it) }
        ViewCompat.setAccessibilityDelegate(
            webView,
            StoryAccessibilityDelegate(this, getString(R.string.cytezo_next_story)) { controls?.get()?.advance() },
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? SliderActivity)?.addScrollablePage(this)
        (parentFragment as? StoryViewer)?.addScrollablePage(this)
        // Read before loadUrl so that the first load already carries the accessibility parameter.
        controlsVisible = controls?.get()?.isTalkBackEnabled() == true
        // The page loads before it is laid out; only the touch handler waits for layout.
        webView.loadUrl(pageUrl())
        // The handler needs the view's size, known after layout.
        webView.post { attachTouchHandler() }
    }

    override fun onDestroyView() {
        (activity as? SliderActivity)?.removeScrollablePage(this)
        (parentFragment as? StoryViewer)?.removeScrollablePage(this)
        // A page built without a story never created its web view.
        if (this::webView.isInitialized) webView.release()
        super.onDestroyView()
    }

    /** The pager resumes only its current page. */
    override fun onResume() {
        super.onResume()
        // A page with no view, as restored without a story, does nothing.
        if (!this::webView.isInitialized) return
        // The client is told whether the page is on screen before playback resumes.
        webViewClient.setPageVisible(true)
        resumePage(false)
    }

    override fun onPause() {
        super.onPause()
        if (!this::webView.isInitialized) return
        webViewClient.setPageVisible(false)
        // Playback is paused without hiding the controls.
        pausePage(false)
    }

    /**
     * The activity's interface is tried first, then the parent StoryViewer's callback.
     */
    private fun bridge(): CytezoJavaScriptInterface? =
        (activity as? SliderActivity)?.javaScriptInterface() ?: (parentFragment as? StoryViewer)?.getEventCallback()

    /** The story's page: the story's URL, or its page on the story host; then the page's options. */
    private fun pageUrl(): String {
        // A null or blank story URL falls back to the page on the story host, built from host, app
        // id and handle, which already has a query.
        val entity = slide.entity
        val holder = AppHolder.getInstance()
        var url = entity.url?.takeIf { it.isNotBlank() }
            ?: "${holder.host}stories/${holder.appId}/${entity.handle}?platform=android"
        // listOfNotNull drops every option that is absent, such as an unset resume parameter or
        // missing page behaviours.
        val params = listOfNotNull(
            if (controlsVisible) "accessibility_mode=true" else null,
            StoryProgressStore.instance.getResumePageParam(storyId),
            pageBehaviours?.let { FontLoader.encodeDynamicData(it) }?.let { "dynamic-data=$it" },
        )
        // Appends with "&" when the URL already has a query, for example after ?platform=android,
        // and with "?" otherwise; nothing is appended when no options are left.
        if (params.isNotEmpty()) url += (if (url.contains('?')) "&" else "?") + params.joinToString("&")
        return url
    }

    /**
     * Runs after layout, so the view's width and height are its real size.
     */
    private fun attachTouchHandler() {
        // Shorts page vertically (pull up or down to leave), stories horizontally.
        val handler: StoryTouchBehaviour = if (mode == ExperienceType.SHORTS) StoryTouchHandler() else HorizontalStoryTouchHandler()
        // The handler can pause or resume this page, or ask the screen to close with this story's
        // widget and story ids.
        handler.attachTo(
            webView,
            position,
            webView.width.toFloat(),
            webView.height.toFloat(),
            controls,
            { pausePage(false) },
            { resumePage(false) },
            { controls?.get()?.finishWithStory(slide.entity.widgetId, storyId) },
        )
        touchHandler = handler
    }

    /**
     * Before the view exists the script is dropped, and its result is never used.
     */
    private fun js(script: String) {
        if (this::webView.isInitialized) webView.evaluateJavascript(script) {}
    }

    private fun pausePage(hideControls: Boolean) {
        // The flag is set whether or not the script ran.
        paused = true
        js(if (hideControls) "window.cytezo.helpers.pauseStoryAndHideControls()" else "window.cytezo.helpers.pauseStory()")
    }

    private fun resumePage(fromBeginning: Boolean) {
        paused = false
        js(if (fromBeginning) "window.cytezo.helpers.resumeStoryAndShowControls(true)" else "window.cytezo.helpers.resumeStoryAndShowControls()")
    }

    /** The pager left the page at [position]: it stops playing. */
    fun notifyStoryChanged(position: Int) {
        // Only the page at the position that was left pauses.
        if (position == this.position) pausePage(false)
    }

    /** A stored value the page asked for (STORAGE_GET), for the page of story [id]. */
    fun passStorageValue(key: String, value: String, id: Long) {
        if (id == storyId) {
            // JSONObject.quote turns key and value into JavaScript string literals, escaping
            // quotes and backslashes.
            js("window.cytezo.helpers.setStorageValue(${JSONObject.quote(key)}, ${JSONObject.quote(value)})")
        }
    }

    override fun openNextSlide(position: Int) {
        if (position == this.position) js("window.cytezo.helpers.openNextSlide()")
    }

    override fun openPreviousSlide(position: Int) {
        if (position == this.position) js("window.cytezo.helpers.openPreviousSlide()")
    }

    /** With TalkBack on the page shows its controls: it is loaded again in accessibility mode. */
    override fun setControlsVisible(visible: Boolean) {
        // Skips the reload when nothing changes or before the view exists; otherwise it reloads
        // with the new URL.
        if (visible == controlsVisible || !this::webView.isInitialized) return
        controlsVisible = visible
        webView.loadUrl(pageUrl())
    }

    override fun setSwipeBlocked(blocked: Boolean) {
        // Blocked means the handler is disabled; before attachment there is no handler and nothing
        // happens.
        touchHandler?.setEnabled(!blocked)
    }

    /** The first story loaded: the other pages, loaded beside it, keep quiet. */
    override fun pauseSlideAudio(position: Int) {
        // Every page except the one at position pauses.
        if (position != this.position) pausePage(false)
    }

    override fun handleSlideProgress(json: JSONObject, position: Int, total: Int) {
        if (position != this.position) return
        // Only an Int "current" inside "data" is saved: {"data":{"current":2}} stores slide 2, and
        // any other shape returns.
        val current = json.optJSONObject("data")?.opt("current") as? Int ?: return
        StoryProgressStore.instance.saveSlide(storyId, current)
    }

    /** A drag pauses the current page; it plays again when the pager settles on it. */
    override fun onScrollStateChanged(state: Int, position: Int) {
        // Only the resumed page at the current position reacts; other scroll states are ignored.
        if (position != this.position || !isResumed) return
        when (state) {
            ViewPager2.SCROLL_STATE_DRAGGING -> pausePage(false)
            ViewPager2.SCROLL_STATE_IDLE -> resumePage(false)
        }
    }

    override fun toggleStoryPlayback(position: Int) {
        if (position != this.position) return
        // Uses the last command sent: after a pause it resumes, otherwise it pauses.
        if (paused) resumePage(false) else pausePage(false)
    }

    override fun setSoundState(state: AudioState, position: Int) {
        if (position != this.position) return
        // Stored on audioControl before the page is told; the script passes true only for UNMUTED.
        audioControl.currentState = state
        js("window.cytezo.helpers.playStorySound(${state == AudioState.UNMUTED})")
    }

    override fun showNotification(position: Int, title: String, message: String?, duration: Double) {
        if (position != this.position) return
        // duration is written as a Double, so 3.0 reaches the script as 3.0.
        js("window.cytezo.helpers.showNotification(${JSONObject.quote(title)}, ${JSONObject.quote(message)}, $duration)")
    }

    /** Commands of the app (AppHolder.playback) reach the page on screen. */
    override fun pausePlayback(hideControls: Boolean) {
        // isResumed limits this to the page the pager resumed.
        if (isResumed) pausePage(hideControls)
    }

    override fun resumeStory(fromBeginning: Boolean) {
        if (isResumed) resumePage(fromBeginning)
    }

    companion object {
        /**
         * Sets the page's state directly on a new fragment; a page not made here gets no view.
         */
        fun newInstance(
            slide: Story,
            presentationId: String?,
            position: Int,
            selected: Boolean,
            storyOptions: StoryGroup?,
            audioControl: StoryAudioState,
            linkBehaviour: LinkBehaviour,
            controls: WeakReference<StoryControls>?,
            pageBehaviours: Array<DynamicData>?,
            mode: ExperienceType,
            spacingStart: Int,
            spacingEnd: Int,
        ): StoryPageFragment = StoryPageFragment().also {
            it.slide = slide
            it.position = position
            it.audioControl = audioControl
            it.linkBehaviour = linkBehaviour
            it.controls = controls
            it.pageBehaviours = pageBehaviours
            it.mode = mode
            it.spacingStart = spacingStart
            it.spacingEnd = spacingEnd
        }
    }
}
