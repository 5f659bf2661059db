package entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import oa.StoryType

/** A story of a widget as stored in the "stories" table. */
@Entity(tableName = "stories")
data class StoryEntity(
    @PrimaryKey val id: Long,
    val widgetId: Long,
    val handle: String,
    val type: StoryType,
    val name: String? = null,
    val url: String? = null,
    val resizedPoster: String? = null,
    val originalPoster: String? = null,
    val thumbnail: String? = null,
    val live: Boolean = false,
    val updatedAt: String? = null,
    val tags: String? = null,
    val deepLink: String? = null,
    val groupName: String = "",
    val filter: String = "",
    /** Position in the widget's list. */
    val position: Int = 0,
) {
    companion object {
        /**
         * Every optional field keeps its default here, so position is 0 and groupName and filter
         * are "".
         */
        fun create(id: Long, handle: String, type: StoryType, widgetId: Long) = StoryEntity(id, widgetId, handle, type)
    }
}

/** When the user started and saw a story ("story_user_state" table); times in ms. */
@Entity(tableName = "story_user_state")
data class StoryUserState(
    @PrimaryKey val storyId: Long,
    val startedAt: Long? = null,
    val seenAt: Long? = null,
)

/**
 * Only the id is carried; setStarted and setSeen key user state by it.
 */
data class StoryId(val id: Long)

data class StorySeenRequest(val id: Long)
