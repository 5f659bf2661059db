/*
 * Drives the story screens under Robolectric, with the SDK set up before each test. The slider and
 * the StoryViewer host are opened as a tap on story 102 would open them, and the tests check ad
 * placement, the seen report, storage answers, key handling, swipe blocking and closing. Two more
 * follow a launch by story handle and a link inside a story to the activity and URL each loads.
 */
package com.calbedex.android_sdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.gesture.GestureOverlayView
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import app.stories.UrlWebViewClient
import app.story.SlideRegistry
import com.calbedex.android_sdk.ui.slider.CyteZoHandlerActivity
import com.calbedex.android_sdk.ui.slider.SliderActivity
import com.calbedex.android_sdk.ui.slider.StoryPageFragment
import com.calbedex.android_sdk.ui.slider.StoryViewer
import com.calbedex.android_sdk.ui.slider.StoryViewerActivity
import com.calbedex.android_sdk.ui.view.CytezoWebView
import com.calbedex.android_sdk.ui.view.WebViewActivity
import com.cytezo.initSdk
import com.cytezo.resetSdk
import com.cytezo.waitUntil
import core.AppHolder
import core.StoryCallback
import entity.StoryEntity
import entity.StoryGroup
import model.Story
import oa.LinkBehaviour
import oa.StoryFormat
import oa.StoryType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import relation.StorifyMeAd
import util.BundleKeys
import util.Preferences

@RunWith(RobolectricTestRunner::class)
class StoryScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = initSdk(app)

    private fun story(id: Long) = Story(StoryEntity(id, 7L, "story-$id", StoryType.DEFAULT, name = "Story $id"))

    /** The extras StoriesView sends for a tap on story 102 of widget 7, whose stories are 101 and 102. */
    private fun playerIntent(screen: Class<out Activity>): Intent {
        // The story list goes into SlideRegistry; the extras carry only the chosen story, the
        // widget, the ad and the seen flag.
        SlideRegistry.instance.slides = arrayListOf(story(101), story(102))
        val extras = Bundle().apply {
            putBoolean("item_mark_as_seen", true)
            putLong(BundleKeys.widgetId(), 7L)
            putLong("id", 102L)
            putParcelableArray(BundleKeys.ads(), arrayOf(StorifyMeAd(900L, "ad-900", "https://ads.example/900")))
        }
        // The extras travel as one Bundle under the "data" key, not as separate intent extras.
        return Intent(app, screen).putExtra(BundleKeys.data(), extras)
    }

    @Test
    fun sliderOpensTheStoryAmongItsAdsReportsItSeenAndClosesOnEscape() {
        val db = AppHolder.getInstance().database
        // Arguments follow Widget.fromJson's order: widget 7, enabled, CUSTOM format, interval 2,
        // offset 1, max count 1, then provider.
        db.settingsDao.saveStoryGroup(StoryGroup(7L, true, StoryFormat.CUSTOM, 2, 1, 1, "storify"))
        val opened = mutableListOf<Pair<Long, Int>>()
        val closed = mutableListOf<Long>()
        AppHolder.getInstance().storyCallback = object : StoryCallback {
            override fun onStoryOpened(story: Story, index: Int) {
                opened += story.entity.id to index
            }

            override fun onStoryClosed(story: Story) {
                closed += story.entity.id
            }
        }
        val activity = Robolectric.buildActivity(SliderActivity::class.java, playerIntent(SliderActivity::class.java)).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        waitUntil { pager.adapter != null }

        // The ad goes in at offset 1: 101, ad, 102; the player shows 102.
        assertEquals(3, pager.adapter!!.itemCount)
        // The ad before it moves story 102 from index 1 to 2.
        assertEquals(2, pager.currentItem)

        // The expected index 2 is 102's place among slides that include the ad, as
        // StoryOpenCoroutine finds it with slides.indexOf; the seen flag makes it store seenAt.
        activity.javaScriptInterface().executeAction("""{"action":"STORY_SEEN","story":102}""")
        waitUntil { opened.isNotEmpty() }
        assertEquals(listOf(102L to 2), opened)
        assertNotNull(db.userDao.stateOf(102L)?.seenAt)

        // Escape both finishes the activity and reports story 102 closed to the StoryCallback.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE))
        assertTrue(activity.isFinishing)
        assertEquals(listOf(102L), closed)
    }

    @Test
    fun sliderWithoutTheSdkClosesAtOnce() {
        // With the SDK reset, the slider finishes during setup; destroying the controller ends its
        // lifecycle.
        resetSdk()
        val controller = Robolectric.buildActivity(SliderActivity::class.java, playerIntent(SliderActivity::class.java)).setup()
        assertTrue(controller.get().isFinishing)
        controller.destroy()
    }

    @Test
    fun storyViewerHostShowsTheStoryAnswersItsStorageGetAndClosesOnEscape() {
        val controller = Robolectric.buildActivity(StoryViewerActivity::class.java, playerIntent(StoryViewerActivity::class.java)).setup()
        val activity = controller.get()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        waitUntil { pager.adapter != null }
        // Index 1 is story 102's place in the two-story list, with no ad before it.
        assertEquals(1, pager.currentItem)

        // The page asks for a stored value and gets it through the viewer.
        val viewer = activity.supportFragmentManager.fragments.single() as StoryViewer
        val pages = { viewer.childFragmentManager.fragments.filterIsInstance<StoryPageFragment>() }
        waitUntil { pages().isNotEmpty() }
        // The value goes into AppHolder's preferences; STORAGE_GET for that key is expected to
        // answer the page with setStorageValue carrying key and value.
        Preferences.putString("coupon", "SAVE10")
        viewer.getEventCallback().executeAction("""{"action":"STORAGE_GET","data":{"key":"coupon","storyId":102}}""")
        val answer = "window.cytezo.helpers.setStorageValue(\"coupon\", \"SAVE10\")"
        // Any page may receive the answer, so each page's last evaluated JavaScript is checked.
        waitUntil { pages().any { shadowOf(it.webView).lastEvaluatedJavascript == answer } }

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE))
        waitUntil { activity.isFinishing }
    }

    @Test
    fun storyViewerPassesOnKeysItDoesNotUseAndLiftsASwipeBlockWhenTheTouchEnds() {
        val activity = Robolectric.buildActivity(StoryViewerActivity::class.java, playerIntent(StoryViewerActivity::class.java)).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        waitUntil { pager.adapter != null }
        val viewer = activity.supportFragmentManager.fragments.single() as StoryViewer

        // An unlisted key and a held volume key: press, repeat and release all go on.
        val keys = listOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_VOLUME_UP).flatMap { code ->
            listOf(KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, code, 0), KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, code, 1), KeyEvent(KeyEvent.ACTION_UP, code))
        }
        // The second event of each key has repeat count 1, a held key; null for all six is how the
        // viewer passes them on.
        assertEquals(List(6) { null }, keys.map { viewer.handleKeyEvent(it) })

        // The page blocks swiping during a touch; the end of the touch lifts the block.
        viewer.getEventCallback().executeAction("""{"action":"PREVENT_SWIPE_ACTION","data":{"value":true}}""")
        // The block is applied on the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(pager.isUserInputEnabled)
        val overlay = activity.findViewById<GestureOverlayView>(R.id.gestureOverlay)
        overlay.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // ACTION_UP on the gesture overlay ends the touch and turns pager input back on.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0L, 10L, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertTrue(pager.isUserInputEnabled)
    }

    @Test
    fun openByHandleLoadsTheStoryPageOnTheStoryHost() {
        // The launcher only starts the handler activity; it is then built from the intent
        // Robolectric recorded.
        PreviewStoryByHandleLauncher.getInstance().launch(app, "summer-sale")

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CyteZoHandlerActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(CyteZoHandlerActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<CytezoWebView>(R.id.webView)
        // The expected URL ends in the handle as its last path segment, with platform=android and
        // show_tutorial=true as query parameters.
        assertEquals(
            "https://127.0.0.1:9/stories/acc1/summer-sale?platform=android&show_tutorial=true",
            shadowOf(webView).lastLoadedUrl,
        )
    }

    @Test
    fun linkInAStoryOpensTheInAppBrowser() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val client = UrlWebViewClient(activity, LinkBehaviour.IN_APP_BROWSER) {}

        // The String overload is deprecated; true means the client handles the link itself instead
        // of loading it in that WebView.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(WebView(activity), "https://shop.example/item/5"))

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component?.className)
        val browser = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The in-app browser loads the link unchanged.
        assertEquals("https://shop.example/item/5", shadowOf(browser.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
