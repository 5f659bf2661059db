/*
 * Remembers, per widget, the last slide shown for each story and stores it as JSON in shared
 * preferences. open must run first: it sets the current widget and loads the saved map and the
 * resume mode. Until then, getResumePageParam returns null and saves are dropped.
 * getResumePageParam combines an in-memory record of stories already requested with the resume
 * mode to choose a page query parameter.
 */
package app.story

import core.AppHolder
import oa.ResumeMode
import org.json.JSONObject
import java.io.Serializable

class StoryProgressStore {
  companion object {
    val instance = StoryProgressStore()
  }

  private var braroNorId: Long? = null
  private var resumeMode: ResumeMode? = null
  private val shownSlides = mutableMapOf<Long, ArrayList<Long>>()

  class WidgetState(
    val widgetId: Long,
    var storiesLastPresentedSlides: MutableMap<Long, String>,
  ) : Serializable

  private var widgetState: WidgetState? = null
  /**
   * Before open sets braroNorId, the key falls back to the ID 0.
   */
  private val playbackKey: String
    get() = "playback_${braroNorId ?: 0}"

  fun saveLastPresentedSlide(
    storyId: Long,
    slideNumber: Int,
  ) {
    // Nothing is saved while widgetState is null, that is, before open.
    widgetState?.let {
      it.storiesLastPresentedSlides[storyId] = slideNumber.toString()

      val storedWidgetUserData =
        JSONObject().apply {
          put("widgetId", it.widgetId)

          put(
            "storiesLastPresentedSlides",
            JSONObject().apply {
              it.storiesLastPresentedSlides.forEach { (k, v) -> put(k.toString(), v) }
            },
          )
        }

      // The whole map is rewritten under playbackKey on every save, with story IDs as string keys.
      AppHolder.getInstance().preferences.edit().putString(playbackKey, storedWidgetUserData.toString()).apply()
    }
  }

  fun saveSlide(
    storyId: Long,
    slideNumber: Int,
  ) {
    saveLastPresentedSlide(storyId, slideNumber)
  }

  /**
   * Determine the page parameter for loading the widget based on the current playback mode.
   *
   * @param storyId ID of the story the user is navigating to
   * @return String page parameter (e.g., "page=1") or null if no specific page should be set
   */
  fun getResumePageParam(storyId: Long): String? {
    val widgetId = braroNorId ?: return null

    if (!shownSlides.containsKey(widgetId)) {
      shownSlides[widgetId] = ArrayList()
    }
    // viewed is read before the add, so the first request for a story sees false; repeat requests
    // append duplicates to the list.
    val viewed = shownSlides[widgetId]!!.contains(storyId)
    shownSlides[widgetId]!!.add(storyId)

    // A null resumeMode acts like ALWAYS_RESUME_STORY_WHERE_STOPPED; the trailing let turns a
    // slide string into "page=N" and leaves null as null.
    return when (resumeMode ?: ResumeMode.ALWAYS_RESUME_STORY_WHERE_STOPPED) {
      ResumeMode.RESTART_STORIES_WHEN_OPEN,
      ResumeMode.RESTART_STORIES_ON_APP_LAUNCH,
      -> {
        // In a restart mode, the first request for story 7 saves slide 1 and yields "page=1"; a
        // later request yields whatever slide was saved since, e.g. "page=3".
        if (viewed) {
          // As we've already seen it, use the saved page
          widgetState?.storiesLastPresentedSlides?.get(storyId)
        } else {
          saveLastPresentedSlide(storyId, 1)
          "1"
        }
      }

      ResumeMode.ALWAYS_RESUME_STORY_WHERE_STOPPED -> {
        // Continue from where user left off
        widgetState?.storiesLastPresentedSlides?.get(storyId)
      }
    }?.let { "page=$it" }
  }

  fun open(
    widgetId: Long,
    state: ResumeMode?,
  ) {
    braroNorId = widgetId
    var widgetState = WidgetState(widgetId, mutableMapOf())

    // If AppHolder isn't initialised, nothing is stored, or the JSON fails to parse, the widget
    // starts with an empty map.
    if (AppHolder.isInitialized()) {
      AppHolder.getInstance().preferences.getString(playbackKey, null)?.let {
        try {
          val storedWidgetState = JSONObject(it)
          val widgetId = storedWidgetState.getLong("widgetId")
          val storySlides = storedWidgetState.getJSONObject("storiesLastPresentedSlides")
          val storiesLastPresentedSlidesMap = mutableMapOf<Long, String>()

          storySlides.keys().forEach { key ->
            val storyId = key.toLong()
            val slide = storySlides.getString(key)

            storiesLastPresentedSlidesMap[storyId] = slide
          }

          widgetState = WidgetState(widgetId, storiesLastPresentedSlidesMap)
        } catch (_: Exception) {
        }
      }
    }

    this.widgetState = widgetState
    this.resumeMode = state ?: ResumeMode.ALWAYS_RESUME_STORY_WHERE_STOPPED

    // Reset viewed stories of this widget
    if (state == ResumeMode.RESTART_STORIES_WHEN_OPEN) {
      shownSlides[widgetId] = ArrayList()
    }
  }
}
