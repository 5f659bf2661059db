/*
 * Maps API story responses to stored entities of one widget, stamping each with this mapper's
 * widget id, group name and filter.
 */
package mapper

import entity.StoryEntity
import model.StoryResponse
import oa.StoryType

/** Turns API stories of one widget into stored entities. */
class StoryMapper(private val storyGroupId: Long, private val groupName: String, private val filter: String) {
    /**
     * The type is always DEFAULT, and position defaults to 0, so without an index all stories tie
     * in storiesOf's ordering.
     */
    fun toEntity(response: StoryResponse, position: Int = 0) = StoryEntity(
        response.id, storyGroupId, response.handle, StoryType.DEFAULT, response.name, response.url,
        response.resizedPoster, response.originalPoster, response.thumbnail, response.live, response.updatedAt,
        response.tags, response.deeplink, groupName, filter, position
    )
}
