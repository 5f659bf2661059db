package oa

import android.os.Parcel
import android.os.Parcelable
import android.view.View

/** Whether the page keeps its controls shown while paused. */
enum class ControlsVisibility { VISIBLE, HIDDEN }

/** Where a resumed story starts. */
enum class StartMode { FROM_BEGINNING, CONTINUE }

/** Which slide a story reopens on (see app.story.StoryProgressStore). */
enum class ResumeMode { RESTART_STORIES_WHEN_OPEN, RESTART_STORIES_ON_APP_LAUNCH, ALWAYS_RESUME_STORY_WHERE_STOPPED }

/** How a mute change applies to other stories (see app.story.StoryAudioState). */
enum class ApplyChangeBehaviour {
    /**
     * Values are stored by name, so renaming a constant breaks bundles written with the old name.
     */
    APPLY_CHANGE_FOR_PRESENTED_STORIES, APPLY_CHANGE_FOR_SINGLE_STORY, APPLY_LAST_USER_CHANGE_FOR_ALL_FUTURE_STORIES;

    /** The key stored in bundles; read back with valueOf. */
    fun value(): String = name
}

enum class AudioState {
    MUTED, UNMUTED;

    fun value(): String = name
}

/** Where links opened from a story go. */
enum class LinkBehaviour {
    EXTERNAL_BROWSER, IN_APP_BROWSER;

    fun value(): String = name
}

enum class ExperienceType {
    STORY, SHORTS;

    companion object {
        /** Unknown or missing keys give null. */
        fun fromKey(key: String?): ExperienceType? = entries.firstOrNull { it.name.equals(key, ignoreCase = true) }
    }
}

enum class StoryFilter {
    ALL;

    /**
     * The value "ALL" is the filter StoriesRepository stores on every entity.
     */
    fun value(): String = name
}

/** Ad format of a widget: CUSTOM ads come from the monetization provider, STORY ads are stories. */
enum class StoryFormat { STORY, CUSTOM }

/**
 * AD comes only from StorifyMeAd.toStory; stories mapped from the API are DEFAULT.
 */
enum class StoryType { DEFAULT, AD }

enum class DisplayMode { CAROUSEL, GRID }

enum class ItemPlacement { INLINE, UNDEFINED }

enum class LiveLabelPosition { IN, OUT }

enum class TextAlign {
    START, CENTER, END;

    /** The matching View.TEXT_ALIGNMENT_* value. */
    fun viewValue(): Int = when (this) {
        START -> View.TEXT_ALIGNMENT_TEXT_START
        CENTER -> View.TEXT_ALIGNMENT_CENTER
        END -> View.TEXT_ALIGNMENT_TEXT_END
    }
}

/** Shape of the first item's image: Percent draws it at a fraction of the configured height. */
sealed class BorderStyle {
    /**
     * The fraction is kept as given, with no range check.
     */
    class Percent(private val fraction: Float) : BorderStyle() {
        fun fraction(): Float = fraction
    }
}

/** An integration handed to the story pages: a type and its JSON data. */
class DynamicData(val type: String, val data: String) : Parcelable {
    /**
     * Writes type and then data; createFromParcel reads them in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(data)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DynamicData> {
        /**
         * A null string read from the parcel becomes "".
         */
        override fun createFromParcel(source: Parcel) = DynamicData(source.readString() ?: "", source.readString() ?: "")
        override fun newArray(size: Int) = arrayOfNulls<DynamicData>(size)
    }
}
