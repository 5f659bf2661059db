package app.story

import ca.StoryEventListener
import com.calbedex.android_sdk.ui.slider.StoryViewer

internal class StoryEventForwarder(val slider: StoryViewer) : StoryEventListener() {
  override fun onStoryEvent(
    title: String,
    targetUri: String?,
    scrollPercentage: Double,
  ) {
    // Every page gets the event along with the current page index, so each page can decide whether
    // it applies to it.
    slider.pages.forEach {
      it.onStoryEvent(slider.currentPage.get(), title, targetUri, scrollPercentage)
    }
  }
}
