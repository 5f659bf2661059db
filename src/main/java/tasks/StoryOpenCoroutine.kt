package tasks

import analytics.AnalyticsTracker
import com.calbedex.android_sdk.ui.slider.StoryViewer
import core.AppHolder
import entity.StorySeenRequest

/** A story the viewer reports seen: stored and tracked when asked for, then told to the app as opened. */
internal suspend fun StoryOpenCoroutine(viewer: StoryViewer, storyId: Long) {
    // Marking and tracking happen only when markedAsSeen is set; the open callback below goes out
    // either way.
    if (viewer.markedAsSeen) {
        StorySeenRequest(storyId).let {
            viewer.storiesRepository.markStorySeen(it)
            AnalyticsTracker.trackStorySeen(it)
        }
    }
    val slides = viewer.sliderAdapter.slides
    // A storyId not among the slides sends no callback. The index is the story's place in slides.
    slides.find { it.entity.id == storyId }?.let {
        AppHolder.getInstance().storyCallback?.onStoryOpened(it, slides.indexOf(it))
    }
}
