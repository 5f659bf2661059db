/*
 * Robolectric tests drive the stories SDK the way a React Native host would, covering four paths.
 * A helper's commands reach the web view of an open story. A view manager loads a widget from the
 * local HTTPS server of withStoriesServer and reports onLoad or onFail to JS. A live story item
 * places its label on first layout. A tap in the story list opens the slider player. Every test
 * except the story-item one first clears the SDK singletons through initSdk or resetSdk, so no
 * account or database carries over. RecordingReactContext captures what is sent to JS as (target
 * tag, event name, payload) triples, and the tests check those.
 */
package com.cytezo

import android.app.Activity
import android.app.Application
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.stories.WidgetLayout
import app.story.StoryPagerAdapter
import braronor.StoryConfig
import com.calbedex.android_sdk.PreviewStoryByHandleLauncher
import com.calbedex.android_sdk.R
import com.calbedex.android_sdk.ui.slider.CyteZoHandlerActivity
import com.calbedex.android_sdk.ui.slider.SliderActivity
import com.calbedex.android_sdk.ui.view.CytezoWebView
import com.calbedex.android_sdk.ui.view.StoriesView
import com.calbedex.android_sdk.ui.view.StoryItem
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.lanbetor.ShadowArguments
import entity.StoryEntity
import model.Story
import oa.StoryType
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import util.BundleKeys

@RunWith(RobolectricTestRunner::class)
class CyteZoTest {
    /**
     * Robolectric gives each test a fresh application, and this same instance is passed to
     * initSdk, the launcher and the React contexts.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun helperCommandsReachTheOpenStory() {
        // No server URL is passed, so initSdk uses its default base, and the URL asserted below is
        // built from that base.
        initSdk(app)
        val helper = CyteZoHelper(RecordingReactContext(app))
        helper.disableInitialOnboarding()
        // Robolectric records the activity this launch starts instead of running it, so the next
        // line takes the recorded intent and builds the activity by hand.
        PreviewStoryByHandleLauncher.getInstance().launch(app, "summer-sale")
        val activity = Robolectric.buildActivity(CyteZoHandlerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The shadow remembers only the last URL loaded and the last script evaluated, so each
        // assertion below has to follow its command directly.
        val webView = shadowOf(activity.findViewById<CytezoWebView>(R.id.webView))
        // The loaded URL is the server base, then stories, the account id from initSdk and the
        // launched handle, then the platform query.
        assertEquals("https://127.0.0.1:9/stories/acc1/summer-sale?platform=android", webView.lastLoadedUrl)

        // Each playback command becomes one JavaScript call. "hidden" maps to
        // pauseStoryAndHideControls(), and "fromBeginning" maps to
        // resumeStoryAndShowControls(true).
        helper.pausePlayback("hidden")
        assertEquals("window.cytezo.helpers.pauseStoryAndHideControls()", webView.lastEvaluatedJavascript)
        helper.resumePlayback("fromBeginning")
        assertEquals("window.cytezo.helpers.resumeStoryAndShowControls(true)", webView.lastEvaluatedJavascript)
        helper.closePlayback()
        assertTrue(activity.isFinishing)
    }

    /**
     * instrumentedPackages lets Robolectric apply ShadowArguments to classes in the React bridge
     * package.
     */
    @Test
    @Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
    fun viewManagerGivenItsPropsLoadsTheWidgetAndSendsOnLoad() = withStoriesServer {
        // Only resetSdk runs here, so the SDK gets its account and key from the view's props and
        // not from initSdk.
        resetSdk()
        val reactContext = RecordingReactContext(app)
        val manager = CyteZoViewManager()
        // Tag 3 is the view's React tag, and it comes back as the target of the events it sends.
        val view = manager.createView(3, ThemedReactContext(reactContext, app), null, null, null)
        manager.updateProperties(
            view,
            ReactStylesDiffMap(JavaOnlyMap.of("accountId", "acc1", "apiKey", "test-key", "widgetId", "7", "env", 0)),
        )

        // The widget loads off the main thread, so waitUntil keeps idling the main looper until
        // onLoad appears.
        waitUntil { reactContext.events.any { it.second == "onLoad" } }
        val (target, _, payload) = reactContext.events.single { it.second == "onLoad" }
        assertEquals(3, target)
        // The payload carries the stories as a JSON string, in the order the server lists them:
        // 101 "first", then 102 "second".
        val stories = JSONArray(payload!!.getString("stories"))
        assertEquals(2, stories.length())
        assertEquals(listOf(101L, 102L), (0 until 2).map { stories.getJSONObject(it).getLong("id") })
        assertEquals(listOf("first", "second"), (0 until 2).map { stories.getJSONObject(it).getString("handle") })
    }

    @Test
    @Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
    fun widgetTheServerDoesNotKnowSendsOnFail() = withStoriesServer {
        resetSdk()
        val reactContext = RecordingReactContext(app)
        val manager = CyteZoViewManager()
        val view = manager.createView(4, ThemedReactContext(reactContext, app), null, null, null)
        manager.updateProperties(
            view,
            ReactStylesDiffMap(JavaOnlyMap.of("accountId", "acc1", "apiKey", "test-key", "widgetId", "8", "env", 1)),
        )

        waitUntil { reactContext.events.isNotEmpty() }
        // single() also proves that nothing else, such as an onLoad, was sent before or after the
        // failure.
        val (target, name, payload) = reactContext.events.single()
        assertEquals(4 to "onFail", target to name)
        assertEquals(listOf("NETWORK_ERROR", "WIDGET"), listOf(payload!!.getString("type"), payload.getString("objectType")))
        assertEquals("java.io.IOException: Invalid request", payload.getMap("error")!!.getString("error"))
    }

    @Test
    fun storyItemBindsWithoutAConfigAndLiftsItsOutsideLiveLabelOnTheFirstLayout() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val live = Story(StoryEntity(1L, 7L, "live", StoryType.DEFAULT, name = "Live", live = true))
        // This bind uses a null config and has no assertion, so it passes as long as binding does
        // not throw.
        StoryItem(activity).bindStory(null, live, WidgetLayout.FIXED, null, 0, 1)

        // The default look puts the live label outside, straddling the image's lower edge.
        val config = StoryConfig()
        val item = StoryItem(activity).apply { bindStory(config, live, WidgetLayout.FIXED, null, 0, 1) }
        // UNSPECIFIED lets the item and its label take their natural sizes, so the expected offset
        // depends only on the label and the config.
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        item.measure(unspecified, unspecified)
        item.layout(0, 0, item.measuredWidth, item.measuredHeight)
        val label = (0 until item.childCount).map { item.getChildAt(it) }.single { (it as? TextView)?.text == "LIVE" }
        // The label is raised by half its height plus the border width plus its top padding. For
        // example, a label 40 px tall with border 2 and top padding 4 gives -20 - 2 - 4 = -26.
        assertEquals(-label.measuredHeight / 2f - config.liveBorderWidth() - label.paddingTop, label.translationY)
    }

    @Test
    fun tapOnAStoryOfTheListOpensThePlayerOnItAmongTheWidgetsAds() = withStoriesServer { server ->
        val ads = JSONObject().put("enabled", true).put("format", "CUSTOM").put("interval", 2).put("offset", 1)
            .put("max_count", 5).put("provider", "storify")
        // Widget 7 is put again, this time with the ads settings.
        server.putWidget("acc1", 7L, "Deals", listOf(apiStory(101L, "first"), apiStory(102L, "second")), ads)
        server.putAds("acc1", "storify", listOf(JSONObject().put("id", 900L).put("handle", "ad-900")))
        initSdk(app, server.url)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = StoriesView(activity).apply { setWidgetId(7L) }
        activity.setContentView(list)
        list.loadStories()
        // The list shows only the two stories, because ads do not appear there.
        waitUntil { list.childCount == 2 }

        // Child 1 is the second story, 102.
        val image = (list.getChildAt(1) as StoryItem).circleImageView
        // A down event and an up event at the same point 50 ms apart form a tap on the image.
        image.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        image.dispatchTouchEvent(MotionEvent.obtain(0L, 50L, MotionEvent.ACTION_UP, 5f, 5f, 0))

        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SliderActivity::class.java.name, intent.component?.className)
        assertEquals(102L, intent.getBundleExtra(BundleKeys.data())!!.getLong("id"))
        val pager = Robolectric.buildActivity(SliderActivity::class.java, intent).setup().get().findViewById<ViewPager2>(R.id.pager)
        waitUntil { pager.adapter != null }
        // The pager gets the ad between the two stories, and currentItem 2 is the tapped story 102
        // after the ad has shifted it by one.
        assertEquals(listOf(101L, 900L, 102L), (pager.adapter as StoryPagerAdapter).slides.map { it.entity.id })
        assertEquals(2, pager.currentItem)
    }
}
