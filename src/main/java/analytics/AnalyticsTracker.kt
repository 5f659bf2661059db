package analytics

import entity.StoryId
import entity.StorySeenRequest
import unnamed.Logger

/** The SDK's analytics; the events go to the SDK log. */
object AnalyticsTracker {
    /**
     * Each event writes one log line through Logger and returns whatever Logger.log returns.
     */
    fun trackStoryStarted(story: StoryId) = Logger.log("Analytics: story started ${story.id}")

    fun trackStorySeen(story: StorySeenRequest) = Logger.log("Analytics: story seen ${story.id}")

    fun trackStoryClosed(widgetId: Long, storyId: Long) = Logger.log("Analytics: story closed $storyId of widget $widgetId")
}
