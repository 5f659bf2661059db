package com.calbedex.android_sdk.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.network.ContentRepository
import app.stories.StoriesAdapter
import app.stories.WidgetLayout
import app.story.SlideRegistry
import app.story.StoryProgressStore
import braronor.StoryConfig
import com.calbedex.android_sdk.ui.slider.SliderActivity
import core.AppHolder
import entity.StorySeenRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Story
import oa.ApplyChangeBehaviour
import oa.DynamicData
import oa.ResumeMode
import oa.StoryFormat
import org.json.JSONObject
import playback.StoryPlaybackInfo
import repository.StoriesRepository
import util.BundleKeys

/**
 * A widget's row of stories. [loadStories] fetches the widget and tells the app (onLoad); a tap
 * opens the story in [SliderActivity], among the widget's other stories and its ads.
 */
@SuppressLint("ViewConstructor", "NotifyDataSetChanged")
class StoriesView(context: Context) : RecyclerView(context) {
    private var sizeListener: ((Int, Int) -> Unit)? = null
    /**
     * True by default: detaching cancels loading and drops the adapter.
     */
    private var releaseOnDetach = true
    private var widgetId = 0L
    private var resumeMode: ResumeMode? = null
    private var applyChangeBehaviour = ApplyChangeBehaviour.APPLY_CHANGE_FOR_SINGLE_STORY
    private val dynamicData = ArrayList<DynamicData>()
    private var playbackInfo: StoryPlaybackInfo? = null
    private var repository: StoriesRepository? = null
    /**
     * Only its children are cancelled on detach, so the scope stays usable for later launches.
     */
    private val scope = MainScope()

    private val storiesAdapter = StoriesAdapter(
        onStorySeenThroughDeepLink = ::markSeen,
        onClick = { story, _, _ -> openStory(story) },
    )

    init {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        // Default look until a theme is set.
        storiesAdapter.setTheme(StoryConfig())
        adapter = storiesAdapter
    }

    fun setSizeListener(listener: (Int, Int) -> Unit) {
        sizeListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        sizeListener?.invoke(w, h)
    }

    /** False keeps the list and its loading when the view is detached and attached again. */
    fun setReleaseAdapterAndRemoveObserversOnDetachingFromWindow(release: Boolean) {
        releaseOnDetach = release
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (releaseOnDetach) {
            // cancelChildren, not cancel, so a later loadStories on this view still runs.
            scope.coroutineContext.cancelChildren()
            // The adapter is not set again here, so a view attached again after this shows no
            // stories.
            adapter = null
        }
    }

    fun setWidgetId(widgetId: Long) {
        this.widgetId = widgetId
    }

    fun setWidgetLayout(layout: WidgetLayout) {
        storiesAdapter.layoutMode = layout
    }

    fun setPlaybackOptions(mode: ResumeMode) {
        resumeMode = mode
    }

    fun setApplyChangeBehaviour(behaviour: ApplyChangeBehaviour) {
        applyChangeBehaviour = behaviour
    }

    fun addDynamicIntegration(type: String, data: JSONObject) {
        // Each call appends, duplicates included; the data is kept as JSON text.
        dynamicData.add(DynamicData(type, data.toString()))
    }

    fun setConfig(playbackInfo: StoryPlaybackInfo) {
        this.playbackInfo = playbackInfo
    }

    /** Fetches the widget's stories; a failed fetch was already reported to the app (onFail). */
    fun loadStories() {
        // A new repository on every call; the latest one serves focus refreshes and seen marks.
        val repository = StoriesRepository(widgetId, playbackInfo, AppHolder.getInstance().database)
        this.repository = repository
        // elapsedRealtime ignores wall-clock changes; onLoad gets the difference in ms, e.g. 1200.
        val start = SystemClock.elapsedRealtime()
        scope.launch {
            // Null means the fetch failed, which was already reported, so onLoad is not called.
            val stories = repository.fetchStories() ?: return@launch
            show(stories)
            AppHolder.getInstance().storyCallback?.onLoad(SystemClock.elapsedRealtime() - start, stories)
        }
    }

    /** Back from a story: seen stories are shown as seen. */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Nothing to refresh before loadStories has run.
        val repository = repository ?: return
        if (hasWindowFocus) scope.launch { show(repository.storedStories()) }
    }

    private fun show(stories: List<Story>) {
        storiesAdapter.updateStories(
            stories.map { it.entity.id }.toLongArray(),
            stories,
            stories.filter { it.isSeen() },
        ) { storiesAdapter.notifyDataSetChanged() }
    }

    /** The app opened a deep-linked story itself: it counts as seen. */
    private fun markSeen(story: Story) {
        val request = StorySeenRequest(story.entity.id)
        storiesAdapter.markStorySeen(request)
        // The adapter changes at once; the stored mark is skipped if loadStories has not run.
        scope.launch { repository?.markStorySeen(request) }
    }

    private fun openStory(story: Story) {
        // The slider inserts its ads into this list, so it gets a fresh copy each time.
        SlideRegistry.instance.slides = ArrayList(storiesAdapter.storyList)
        StoryProgressStore.instance.open(widgetId, resumeMode)
        val extras = Bundle().apply {
            putBoolean("item_mark_as_seen", true)
            putLong(BundleKeys.widgetId(), widgetId)
            putLong("id", story.entity.id)
            // The widget id, as text, serves as the source id.
            putString(BundleKeys.sourceId(), widgetId.toString())
            putParcelable(BundleKeys.playbackInfo(), playbackInfo)
            putParcelableArray(BundleKeys.dynamicData(), dynamicData.toTypedArray())
            putString(BundleKeys.applyChangeBehaviour(), applyChangeBehaviour.value())
        }
        // The activity starts after the group fetch, so the ads go in the extras. It starts even
        // with no repository or a failed fetch.
        scope.launch {
            // The provider's items are ads (the slider's ads() key); what stories() holds for the other
            // formats is not known here, so those open without extra slides. A failed fetch was reported.
            val group = repository?.loadStoryGroup(widgetId)
            if (group != null && group.isEnabled && group.format == StoryFormat.CUSTOM) {
                // Fetched on IO; a missing value or item list leaves the extras without ads.
                val items = withContext(Dispatchers.IO) { ContentRepository.getInstance().fetchMonetizeItems(widgetId, group) }.value?.items
                items?.let { extras.putParcelableArray(BundleKeys.ads(), it.toTypedArray()) }
            }
            context.startActivity(Intent(context, SliderActivity::class.java).putExtra(BundleKeys.data(), extras))
        }
    }
}
