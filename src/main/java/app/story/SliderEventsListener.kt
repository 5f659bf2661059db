/*
 * Turns viewer events into StoryViewer calls: a close request uses the slide at currentPage, while
 * visibility and start-mode changes become boolean flags passed to each scrollable page.
 */
package app.story

import core.SdkListener
import com.calbedex.android_sdk.ui.slider.StoryViewer
import oa.ControlsVisibility
import oa.StartMode

/**
 * Forwards viewer-level SDK events to the current slide and to every page.
 */
internal class SliderEventsListener(val slider: StoryViewer) : SdkListener {
  override fun onCloseRequested() {
    // getOrNull makes the close request do nothing when currentPage is out of range or the slide
    // list is empty.
    val slide = slider.sliderAdapter.slides.getOrNull(slider.currentPage.get())

    if (slide != null) {
      val entity = slide.entity
      slider.controlsCallback.finishWithStory(entity.widgetId, entity.id)
    }
  }

  override fun onControlsVisibilityChanged(controlsVisibility: ControlsVisibility) {
    slider.scrollablePages.forEach {
      it.pausePlayback(controlsVisibility == ControlsVisibility.HIDDEN)
    }
  }

  override fun onStartModeChanged(mode: StartMode) {
    slider.scrollablePages.forEach {
      it.resumeStory(mode == StartMode.FROM_BEGINNING)
    }
  }
}
