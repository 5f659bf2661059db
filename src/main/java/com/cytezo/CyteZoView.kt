/*
 * A native view hosts the stories widget inside a React Native screen and relays the widget's
 * callbacks to JavaScript as view events. The owner sets accountId, apiKey, widgetId, env and
 * optionally config, then calls setUpStoriesView. That call initializes the shared AppHolder,
 * registers a story callback, builds a StoriesView from config and starts loading. With autoLayout
 * the view sizes itself to its child's full content and pushes that size to React's UI manager;
 * otherwise it measures like a plain LinearLayout and only requests layouts.
 */
package com.cytezo

import android.annotation.SuppressLint
import android.widget.LinearLayout
import core.AppHolder
import core.Region
import core.StoryCallback
import core.ErrorEvent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.fullstory.FS
import com.calbedex.android_sdk.PreviewStoryByHandleLauncher
import com.calbedex.android_sdk.ui.view.StoriesView
import model.Story
import playback.StoryPlaybackInfo
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.TimeZone
import kotlin.math.max
import oa.ApplyChangeBehaviour
import oa.ResumeMode
import org.json.JSONArray
import org.json.JSONObject
import braronor.FontFamily
import app.stories.WidgetLayout

@SuppressLint("ViewConstructor")
class CyteZoView(context: ThemedReactContext) : LinearLayout(context) {
    lateinit var accountId: String
    lateinit var apiKey: String
    lateinit var widgetId: String
    /**
     * -1 means not set yet; setUpStoriesView maps 0, 1 and 2 to EU, US and DEV, and any other
     * value to EU.
     */
    var env = -1
    /**
     * When null, every optional setting in setUpStoriesView keeps the view's or builder's default.
     */
    var config: CyteZoConfig? = null
    private val tag = "CyteZo"
    private var reactContext: ThemedReactContext
    /**
     * Selects the sizing mode read by onMeasure, the size listener and onLoad.
     */
    var autoLayout = false
    private val dateFormat: SimpleDateFormat
    private val layoutRunnable = Runnable { relayout() }
    /**
     * True only when all three lateinit strings are assigned and env has left -1. setUpStoriesView
     * reads those strings, so calling it before they are set throws
     * UninitializedPropertyAccessException.
     */
    val isConfigured: Boolean
        get() = this::accountId.isInitialized && this::apiKey.isInitialized && env != -1 && this::widgetId.isInitialized

    private fun emitEvent(type: String, data: WritableMap?) {
        // A null payload is sent as an empty map, so JavaScript always receives an object.
        val map = data ?: Arguments.createMap()
        // The event carries this view's id, so React delivers it to the component that rendered
        // this view.
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            id,
            type,
            map
        )
    }

    private fun relayout() {
        @Suppress("DEPRECATION")
        measure(
            MeasureSpec.makeMeasureSpec(
                width, MeasureSpec.EXACTLY
            ), MeasureSpec.makeMeasureSpec(
                height, MeasureSpec.EXACTLY
            )
        )
        layout(left, top, right, bottom)
    }

    private fun updateNodeSize(w: Int, h: Int) {
        val reactContext = context as ThemedReactContext
        val uiManager = reactContext.getNativeModule(
            UIManagerModule::class.java
        )
        // Without a UI manager module the safe call skips the update and React keeps its old size.
        uiManager?.updateNodeSize(id, w, h)
    }

    private fun subscribeToEvents() {
        // The callback is stored on the shared AppHolder and refers back to this view, so SDK
        // events are emitted against this view's id.
        AppHolder.getInstance().setStoryCallback(object : StoryCallback {
            override fun onLoad(duration: Long, stories: List<Story>) {
                super.onLoad(duration, stories)
                val jsonArray = JSONArray()
                for (story in stories) {
                    // Two stories give a string like "[{...},{...}]", with one object per story in
                    // list order.
                    jsonArray.put(storyToJson(story))
                }

                // Expose stories as json array str
                val storiesPayload = Arguments.createMap()
                storiesPayload.putString("stories", jsonArray.toString())
                emitEvent("onLoad", storiesPayload)
                // In autoLayout mode size changes go through the size listener, so only the
                // default mode requests a layout after loading.
                if (!autoLayout) {
                    requestLayout()
                }
            }

            override fun onStoryOpened(
                story: Story,
                index: Int
            ) {
                val storyPos = Arguments.createMap()
                storyPos.putInt("index", index)
                // The story goes out as a JSON string, not a nested map, so JavaScript must parse
                // it.
                storyPos.putString("story", storyToJson(story).toString())
                emitEvent("onStoryOpened", storyPos)
            }

            override fun onStoryClosed(story: Story) {
                val data = Arguments.createMap()
                data.putString("story", storyToJson(story).toString())
                emitEvent("onStoryClosed", data)
            }

            override fun onStoryShared(story: Story) {
                val data = Arguments.createMap()
                data.putString("story", storyToJson(story).toString())
                emitEvent("onStoryShared", data)
            }

            override fun onAction(type: String, data: JSONObject) {
                val payload = Arguments.createMap()
                payload.putString("type", type)
                payload.putString("data", data.toString())
                emitEvent("onAction", payload)
            }

            override fun onEvent(type: String, data: JSONObject) {
                val payload = Arguments.createMap()
                payload.putString("type", type)
                payload.putString("data", data.toString())
                emitEvent("onEvent", payload)
            }

            override fun onFail(error: ErrorEvent) {
                val result = Arguments.createMap()
                result.putString("type", error.type().toString())
                result.putString("objectType", error.objectType().toString())
                result.putString("message", error.message())
                val payload = Arguments.createMap()
                // When there is no exception, the safe calls store null for both error and
                // description.
                payload.putString("error", error.exception()?.toString())
                payload.putString("description", error.exception()?.localizedMessage)
                payload.putInt("code", error.exception().hashCode())
                result.putMap("error", payload)
                emitEvent("onFail", result)
            }
        })
    }

    private fun storyToJson(story: Story): JSONObject {
        // Keys are snake_case although the Story fields are camelCase. With org.json, a null field
        // is dropped from the object instead of being written as null.
        val jsonObject = JSONObject()
        jsonObject.put("id", story.entity.id)
        jsonObject.put("handle", story.entity.handle)
        jsonObject.put("name", story.entity.name)
        jsonObject.put("url", story.entity.url)
        jsonObject.put("resized_poster", story.entity.resizedPoster)
        jsonObject.put("original_poster", story.entity.originalPoster)
        jsonObject.put("thumbnail", story.entity.thumbnail)
        jsonObject.put("live", story.entity.live)
        jsonObject.put("updated_at", story.entity.updatedAt)
        jsonObject.put("tags", story.entity.tags)
        jsonObject.put("deeplink", story.entity.deepLink)
        return jsonObject
    }

    fun openStoryByHandle(handle: String) {
        PreviewStoryByHandleLauncher.getInstance().launch(reactContext, handle)
    }

    fun setUpStoriesView() {
        // Example: env 1 gives Region.US, while -1 or 5 both reach the else branch and give
        // Region.EU.
        val sdkEnv = when (env) {
            0 -> {
                Region.EU
            }

            1 -> {
                Region.US
            }

            2 -> {
                Region.DEV
            }

            else -> {
                Region.EU
            }
        }
        // AppHolder is initialized first because subscribeToEvents and setFontFamilies below go
        // through AppHolder.getInstance().
        AppHolder.initialize(reactContext, apiKey, accountId, sdkEnv)
        subscribeToEvents()
        val storiesView = StoriesView(reactContext)
        // The height is only logged. In autoLayout mode the relayout is posted to run after the
        // current pass; otherwise a normal layout request is made.
        storiesView.setSizeListener { _, height ->
            FS.log_d(tag, "*** onSizeChange() $height")
            when {
                autoLayout -> {
                    post(layoutRunnable)
                }

                else -> {
                    requestLayout()
                }
            }
        }

        storiesView.setReleaseAdapterAndRemoveObserversOnDetachingFromWindow(false)
        // widgetId must hold a decimal number, otherwise toLong throws NumberFormatException
        // before the view is added.
        storiesView.setWidgetId(widgetId.toLong())
        storiesView.setWidgetLayout(WidgetLayout.FIXED)
        val customisationProvider = StoryPlaybackInfo.Builder()
        val ads = config?.ads()
        // Ads and placement are applied only when non-empty, so an empty value keeps the builder's
        // default.
        if (ads != null && ads.isNotEmpty()) {
            customisationProvider.setAds(ads)
        }
        val placement = config?.placement()
        if (placement != null && placement.isNotEmpty()) {
            customisationProvider.setPlacement(config?.placement().toString())
        }
        val integrations = config?.actions()
        if (integrations != null && integrations.isNotEmpty()) {
            for (element in integrations) {
                // element.data() is parsed as a JSON object string, and invalid JSON throws
                // JSONException from this call.
                storiesView.addDynamicIntegration(
                    element.type(),
                    JSONObject(element.data())
                )
            }
        }
        val customParams = config?.customParams()
        if (customParams != null && customParams.isNotEmpty()) {
            // An exception ends the loop: params added before it stay on the builder and later
            // ones are skipped.
            try {
                for (customParam in customParams) {
                    customisationProvider.addCustomParam(
                        customParam["key"].toString(),
                        customParam["value"].toString()
                    )
                }
            } catch (exception: Exception) {
            }
        }
        val fontStyles = config?.fonts()
        // setFontFamilies is called only if at least one font was collected, so no fonts in
        // config, or a failure on the first entry, leaves AppHolder's fonts alone.
        val fetchedFontStyles: MutableList<FontFamily?> = ArrayList()
        if (fontStyles != null && fontStyles.isNotEmpty()) {
            try {
                for (fontStyle in fontStyles) {
                    fetchedFontStyles.add(
                        FontFamily(
                            fontStyle["name"].toString(),
                            fontStyle["url"].toString()
                        )
                    )
                }
            } catch (e: Exception) {
            }
        }
        if (fetchedFontStyles.isNotEmpty()) {
            AppHolder.getInstance().setFontFamilies(fetchedFontStyles)
        }
        val playbackOption = config?.playbackOption()
        // Matching is exact and case-sensitive; an unknown non-empty value only prints an error
        // and leaves the view's playback setting untouched.
        if (playbackOption != null && playbackOption.isNotEmpty()) when (playbackOption) {
            "restartStoriesWhenOpen" -> {
                storiesView.setPlaybackOptions(ResumeMode.RESTART_STORIES_WHEN_OPEN)
            }

            "restartStoriesOnAppLaunch" -> {
                storiesView.setPlaybackOptions(ResumeMode.RESTART_STORIES_ON_APP_LAUNCH)
            }

            "alwaysResumeStoryWhereStopped" -> {
                storiesView.setPlaybackOptions(ResumeMode.ALWAYS_RESUME_STORY_WHERE_STOPPED)
            }

            else -> {
                println("CyteZo Error: Playback option not found")
            }
        }
        val audioOption = config?.audioOption()
        // Same rule as for playbackOption: only exact names apply, and an unknown value prints an
        // error and changes nothing.
        if (audioOption != null && audioOption.isNotEmpty()) when (audioOption) {
            "applyChangeForPresentedStories" -> {
                storiesView.setApplyChangeBehaviour(ApplyChangeBehaviour.APPLY_CHANGE_FOR_PRESENTED_STORIES)
            }

            "applyChangeForSingleStory" -> {
                storiesView.setApplyChangeBehaviour(ApplyChangeBehaviour.APPLY_CHANGE_FOR_SINGLE_STORY)
            }

            "applyLastUserChangeForAllFutureStories" -> {
                storiesView.setApplyChangeBehaviour(ApplyChangeBehaviour.APPLY_LAST_USER_CHANGE_FOR_ALL_FUTURE_STORIES)
            }

            else -> {
                println("CyteZo Error: Audio option not found")
            }
        }
        // All options reach the builder and the view before the view is attached and loadStories
        // is called.
        storiesView.setConfig(customisationProvider.build())
        addView(storiesView)
        storiesView.loadStories()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (autoLayout) {
            // Evaluate the minimum bounding box that fits the children
            val count = childCount
            var maxWidth = 0
            var maxHeight = 0

            for (i in 0 until count) {
                val child = getChildAt(i)
                if (child.visibility == GONE) {
                    continue
                }
                // An UNSPECIFIED height spec lets the child report its full content height,
                // for example every row of the stories.
                child.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED) // unspecified height, so the child reports its full height
                maxWidth = max(maxWidth, child.measuredWidth)
                maxHeight = max(maxHeight, child.measuredHeight)
            }
            // Child sizes are raised to the view's suggested minimums, and with no visible child
            // the minimums alone decide. Example: one child measuring 1080 by 420 with zero
            // minimums gives 1080 by 420.
            maxWidth = max(maxWidth, suggestedMinimumWidth)
            maxHeight = max(maxHeight, suggestedMinimumHeight)


            // Report out bounds
            setMeasuredDimension(maxWidth, maxHeight)
            // Update the node size from the native modules queue
            (context as ThemedReactContext).runOnNativeModulesQueueThread {
                // Handing the measured size to React's layout node lets the view follow its
                // content instead of keeping the size React assigned.
                updateNodeSize(
                    maxWidth, maxHeight
                )
            }
        } else {
            // autoLayout is false: default LinearLayout measuring
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    init {
        @Suppress("DEPRECATION")
        this.reactContext = context
        // The pattern gives second-precision timestamps with a literal T and no zone suffix, read
        // and written in UTC.
        dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }
}
