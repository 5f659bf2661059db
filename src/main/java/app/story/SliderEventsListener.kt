package app.story

import ca.SdkListener
import com.calbedex.android_sdk.ui.slider.StoryViewer
import oa.ControlsVisibility
import oa.StartMode

/**
 * Forwards viewer-level SDK events to the current slide and to every page; each page must be a
 * ScrollablePage or the cast throws.
 */
internal class SliderEventsListener(val slider: StoryViewer) : SdkListener() {
  override fun onStoryAction() {
    // getOrNull covers a current page index beyond the adapter's slides, for example after the
    // list shrank.
    val slide = slider.sliderAdapter.slides.getOrNull(slider.currentPage.get())

    if (slide != null) {
      val widgetConfig = slide.config()
      slider.controlsCallbackRef.onStoryAction(widgetConfig.widgetId(), widgetConfig.storyId())
    }
  }

  override fun onControlsVisibilityChanged(controlsVisibility: ControlsVisibility) {
    slider.pages.forEach {
      (it as ScrollablePage).setControlsHidden(controlsVisibility == ControlsVisibility.HIDDEN)
    }
  }

  override fun onStartModeChanged(mode: StartMode) {
    slider.pages.forEach {
      (it as ScrollablePage).setStartFromBeginning(mode == StartMode.FROM_BEGINNING)
    }
  }
}
