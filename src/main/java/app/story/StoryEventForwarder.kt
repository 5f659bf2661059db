/*
 * Broadcasts each notification to every scrollable page, reading the viewer's current page index
 * again for each page.
 */
package app.story

import core.StoryEventListener
import com.calbedex.android_sdk.ui.slider.StoryViewer

internal class StoryEventForwarder(val slider: StoryViewer) : StoryEventListener {
  override fun onNotification(
    title: String,
    message: String?,
    duration: Double,
  ) {
    slider.scrollablePages.forEach {
      it.showNotification(slider.currentPage.get(), title, message, duration)
    }
  }
}
