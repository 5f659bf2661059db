/*
 * Hosts one story in a WebView: it turns the intent's handle into a story URL, loads it, and
 * relays events both ways. Page events arrive through the JavaScript interface object. That object
 * writes started and seen state to the repository, reports analytics, saves the current slide in a
 * progress store, and closes the screen by back press. Host-app commands arrive through the
 * SdkListener registered on the shared AppHolder and become pause or resume JavaScript calls. The
 * CRC of the handle keys the progress store, so a slide saved during one visit feeds the resume
 * parameter of the next launch with the same handle.
 */
package com.calbedex.android_sdk.ui.slider

import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.accessibility.AccessibilityManager
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import app.story.StoryProgressStore
import app.story.HorizontalStoryTouchHandler
import app.story.CytezoJavaScriptInterface
import app.stories.UrlWebViewClient
import core.AppHolder
import com.calbedex.android_sdk.R
import core.SdkListener
import com.fullstory.FS
import com.calbedex.android_sdk.ui.BaseActivity
import com.calbedex.android_sdk.ui.view.CytezoWebView
import entity.StoryEntity
import entity.StoryId
import entity.StorySeenRequest
import model.Story
import java.nio.charset.Charset
import kotlinx.coroutines.launch
import repository.StoriesRepository
import oa.ControlsVisibility
import oa.DynamicData
import oa.LinkBehaviour
import oa.StartMode
import oa.StoryType
import org.json.JSONObject
import analytics.AnalyticsTracker
import util.BundleKeys
import util.FontLoader
import util.JsonHelper
import util.Preferences
import unnamed.Logger

class CyteZoHandlerActivity : BaseActivity() {

    internal lateinit var imageView: ImageView
    private lateinit var webView: CytezoWebView
    private lateinit var accessibilityManager: AccessibilityManager
    private lateinit var storiesRepository: StoriesRepository
    private lateinit var customWebViewClient: UrlWebViewClient
    /**
     * Checksum of the last launched handle. It stays null until launchByHandle finds a handle, and
     * while it is null slide positions are not saved.
     */
    private var handleChecksum: Long? = null

    // region Story Slider Events
    private val javaScriptInterface: CytezoJavaScriptInterface =
        object : CytezoJavaScriptInterface() {

            // Previous, next and close all end the same way: after the base handling, a back press
            // closes this one-story screen.
            override fun onOpenPrevStory() {
                super.onOpenPrevStory()
                onBackPressedDispatcher.onBackPressed()
            }

            override fun onOpenNextStory() {
                super.onOpenNextStory()
                onBackPressedDispatcher.onBackPressed()
            }

            override fun onStoryClosed(data: JSONObject) {
                super.onStoryClosed(data)
                onBackPressedDispatcher.onBackPressed()
            }

            // Runs in lifecycleScope, so the work is tied to the activity's lifecycle; analytics
            // is reported after the repository write in the same coroutine.
            override fun onStoryStarted(id: Long) {
                lifecycleScope.launch {
                    val storyId = StoryId(id)
                    storiesRepository.markStoryStarted(storyId)
                    AnalyticsTracker.trackStoryStarted(storyId)
                }
            }

            override fun onStorySlideOpen(data: JSONObject) {
                super.onStorySlideOpen(data)
                // Nothing is saved if the event has no "data" object or no handle has been
                // launched yet. Otherwise the "current" slide index is stored under the handle
                // checksum.
                val slideData = JsonHelper.getObject(data, "data") ?: return
                handleChecksum?.let {
                    StoryProgressStore.instance.saveSlide(it, slideData["current"] as Int)
                }
            }

            // A missing "story" key makes the event a no-op. For a present id, the seen mark,
            // analytics and the host callback run in that order inside one coroutine.
            override fun onStorySeen(data: JSONObject) {
                val id: Long? = if (data.has("story")) {
                    data.getLong("story")
                } else {
                    null
                }

                id?.let {
                    lifecycleScope.launch {
                        val seenStory = StorySeenRequest(it)
                        storiesRepository.markStorySeen(seenStory)
                        AnalyticsTracker.trackStorySeen(seenStory)

                        // The host callback receives a Story built from the seen id and fixed
                        // values, since only the id is read from the event.
                        val storyEntity = StoryEntity.create(it, "", StoryType.DEFAULT, -1L)

                        val story = Story(
                            entity = storyEntity
                        )

                        AppHolder.getInstance().storyCallback?.onStoryOpened(story, -1)

                    }
                }

            }
        }
    // endregion

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an initialized AppHolder none of the later setup can run, so the screen closes
        // before any view is inflated; onDestroy guards for this early exit.
        if (!AppHolder.isInitialized()) {
            closeScreen()
            return
        }

        window.decorView.setBackgroundColor(AppHolder.getInstance().backgroundColor)

        setContentView(R.layout.cytezo_activity_handler)

        imageView = findViewById(R.id.imageView)
        accessibilityManager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        storiesRepository = StoriesRepository(
            database = AppHolder.getInstance().database
        )

        // When the page finishes loading, the image overlay fades to transparent over 500 ms, and
        // ImageHideListener then removes it from the layout.
        customWebViewClient = UrlWebViewClient(
            context = this,
            presentationBehaviour = LinkBehaviour.EXTERNAL_BROWSER,
            onFinishLoading = {
                imageView.animate()
                    .setDuration(500)
                    .alpha(0f)
                    .setListener(ImageHideListener(this))
            }
        )

        // The listener lives on the shared AppHolder and is cleared in onDestroy. A HIDDEN
        // controls state pauses with controls hidden, and FROM_BEGINNING restarts the story on
        // resume.
        AppHolder.getInstance()
            .setSdkListener(object : SdkListener {
                override fun onCloseRequested() {
                    closeScreen()
                }

                override fun onControlsVisibilityChanged(controlsVisibility: ControlsVisibility) {
                    pauseStory(controlsVisibility == ControlsVisibility.HIDDEN)
                }

                override fun onStartModeChanged(mode: StartMode) {
                    resumeStory(mode == StartMode.FROM_BEGINNING)
                }
            })

        webView = findViewById<CytezoWebView>(R.id.webView).apply {
            setBackgroundColor(AppHolder.getInstance().backgroundColor)
            setWebViewClient(customWebViewClient)
            addJavascriptInterface(javaScriptInterface)
        }

        launchByHandle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent reuses the same WebView and replaces both the page and handleChecksum with
        // those of the new handle.
        launchByHandle(intent)
    }

    /**
     * An intent without a "handle" string does nothing. The URL is host + "stories/" + appId + "/"
     * + handle + "?platform=android", with no slash added after the host. Each optional flag is
     * appended as "&key=value"; for example, a first run with TalkBack on adds
     * "&accessibility_mode=true&show_tutorial=true".
     */
    private fun launchByHandle(intent: Intent?) {
        val data = intent?.extras ?: return

        val handle = data.getString("handle")

        if (handle != null) {
            val appId = AppHolder.getInstance().appId
            val cytezoHost = AppHolder.getInstance().host
            val checksum = handle.crc32()
            handleChecksum = checksum
            var url = "${cytezoHost}stories/${appId}/${handle}?platform=android"

            // figure out if we need to handle additional params
            val isTalkbackEnabled = accessibilityManager
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                .any { serviceInfo -> serviceInfo.id.contains("TalkBack") }

            if (isTalkbackEnabled || FontLoader.isTtsEnabled(applicationContext)) {
                url += "&accessibility_mode=true"
            }

            val preferences = Preferences
            // The tutorial key is compared against the text "null". Once the flag is sent, the key
            // is set to "presented", so the tutorial flag goes into at most one launch while that
            // preference stays.
            if (preferences.getString(BundleKeys.tutorialKey()) == "null") {
                url += "&show_tutorial=true"
                preferences.putString(BundleKeys.tutorialKey(), "presented")
            }

            // Reads back what onStorySlideOpen saved under the same checksum, so reopening a
            // handle resumes where it stopped.
            val resumeParameter = StoryProgressStore.instance.getResumePageParam(checksum)

            if (resumeParameter != null) {
                url += "&$resumeParameter"
            }

            val dynamicDataInClient = data
                .getParcelableArrayList<DynamicData>(BundleKeys.dynamicData())
                ?.toTypedArray()
                ?.let {
                    FontLoader.encodeDynamicData(it)
                }

            if (dynamicDataInClient != null) {
                url += "&dynamic-data=${dynamicDataInClient}"
            }

            // Extra params are appended as given, without encoding, so they must already be in
            // query-string form.
            data.getString(BundleKeys.extraParamsKey())?.let {

                url += "&$it"
            }

            Logger.log("Launch by Handle: $url")

            FS.trackWebView(webView)
            webView.loadUrl(url)
        }
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()

        // Width and height are read here, after the enter animation, rather than in onCreate,
        // where the WebView has not yet been laid out.
        HorizontalStoryTouchHandler().attachTo(
            webView = webView,
            position = 0,
            screenWidth = webView.width.toFloat(),
            screenHeight = webView.height.toFloat(),
            null,
            pauseStory = { pauseStory(false) },
            resumeStory = { resumeStory(null) },
            finishActivity = { finish() }
        )
    }

    override fun onResume() {
        super.onResume()

        customWebViewClient.setPageVisible(true)
        // Snuggly put to sleep by onPause => need to wake it up
        resumeStory(null)
    }

    override fun onPause() {
        super.onPause()

        // Mirrors onResume: page visibility and story playback are switched off together while the
        // activity is not in front.
        customWebViewClient.setPageVisible(false)
        pauseStory(null)
    }

    override fun onDestroy() {
        // onCreate may have returned before webView was assigned, so it is released only if set;
        // the AppHolder check covers the same early exit.
        if (::webView.isInitialized) {
            webView.release()
        }

        if (AppHolder.isInitialized()) AppHolder.getInstance()
            .setSdkListener(null)

        super.onDestroy()
    }

    /**
     * Only true passes an argument, so the script sees resumeStoryAndShowControls(true); false and
     * null both call it with no argument.
     */
    fun resumeStory(fromTheBeginning: Boolean?) {
        if (fromTheBeginning == true) {
            webView.evaluateJavascript("window.cytezo.helpers.resumeStoryAndShowControls($fromTheBeginning)") { }
        } else {
            webView.evaluateJavascript("window.cytezo.helpers.resumeStoryAndShowControls()") { }
        }
    }

    /**
     * true pauses and hides the controls; false and null only pause.
     */
    fun pauseStory(hideControls: Boolean?) {
        if (hideControls == true) {
            webView.evaluateJavascript("window.cytezo.helpers.pauseStoryAndHideControls()") { }
        } else {
            webView.evaluateJavascript("window.cytezo.helpers.pauseStory()") { }
        }
    }

    companion object {
        /**
         * Lookup table built once. Entry i is i run through eight shift-and-xor rounds with
         * 0xEDB88320, the reflected CRC-32 polynomial.
         */
        private val crcTable: IntArray = IntArray(256) { i ->
            var c = i
            repeat(8) {
                c = if (c and 1 == 1) 0xEDB88320.toInt() xor (c ushr 1) else c ushr 1
            }
            c
        }

        /**
         * Walks the string's bytes in the platform default charset, with one table lookup per
         * byte, starting from all bits set. The result is masked to an unsigned 32-bit Long, so an
         * empty string gives 4294967295.
         */
        fun String.crc32(): Long {
            var crc = 0xFFFFFFFF.toInt()
            for (b in toByteArray(Charset.defaultCharset())) {
                crc = (crc ushr 8) xor crcTable[(crc xor b.toInt()) and 0xFF]
            }
            return (crc.toLong() and 0xFFFFFFFFL)
        }
    }

}
