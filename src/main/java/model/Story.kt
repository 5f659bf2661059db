package model

import entity.StoryEntity
import java.util.Date

/** A story as shown by the widget and the slider: the stored entity plus the user's marks. */
class Story(val entity: StoryEntity) {
    var seenAt: Date? = null
    var presentedAt: Date? = null

    fun isSeen(): Boolean = seenAt != null

    fun showsLiveLabel(): Boolean = entity.live

    /**
     * The New label shows until seenAt is set from stored user state.
     */
    fun showsNewLabel(): Boolean = !isSeen()

    /**
     * This takes the first non-null of the resized poster, the original poster and the thumbnail.
     */
    fun imageUrl(): String? = entity.resizedPoster ?: entity.originalPoster ?: entity.thumbnail
}
