package repository

import app.network.ContentRepository
import com.calbedex.android_sdk.db.CytezoDatabase
import entity.StoryGroup
import entity.StoryId
import entity.StorySeenRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mapper.StoryMapper
import model.Story
import oa.StoryFilter
import playback.StoryPlaybackInfo
import java.util.Date

/** A widget's stories: fetched from the server, stored in Room with the user's seen and started marks. */
internal class StoriesRepository(
    private val widgetId: Long = -1L,
    private val storyPlaybackInfo: StoryPlaybackInfo? = null,
    private val database: CytezoDatabase,
) {
    suspend fun markStoryStarted(story: StoryId) = withContext(Dispatchers.IO) {
        // ensure creates the row first, since setStarted alone updates nothing for a new story.
        // The two calls are not one transaction.
        database.userDao.ensure(story.id)
        database.userDao.setStarted(story.id, System.currentTimeMillis())
    }

    suspend fun markStorySeen(story: StorySeenRequest) = withContext(Dispatchers.IO) {
        database.userDao.ensure(story.id)
        // ensure comes first for the same reason as in markStoryStarted.
        database.userDao.setSeen(story.id, System.currentTimeMillis())
    }

    /**
     * This uses the given widgetId, not the repository's own.
     */
    suspend fun loadStoryGroup(widgetId: Long): StoryGroup? = withContext(Dispatchers.IO) {
        database.settingsDao.storyGroup(widgetId)
    }

    /**
     * Fetches the widget, stores its stories and ad settings, and gives the stories with their seen
     * marks; null when the fetch failed (the error went to AppHolder's error listener).
     */
    suspend fun fetchStories(): List<Story>? = withContext(Dispatchers.IO) {
        val widget = ContentRepository.getInstance()
            .fetchCustomWidget(widgetId, storyPlaybackInfo ?: StoryPlaybackInfo.Builder().build()).value
            ?: return@withContext null
        val mapper = StoryMapper(widgetId, widget.name, StoryFilter.ALL.value())
        // The index becomes position, so storiesOf returns the server's order.
        val entities = widget.stories.mapIndexed { index, response -> mapper.toEntity(response, index) }
        database.runInTransaction {
            // Deleting first drops stories the server no longer lists. Because of the transaction,
            // the delete, insert and settings land together or not at all.
            database.storyDao.deleteWidget(widgetId)
            database.storyDao.insertAll(entities)
            // Settings are keyed by this repository's widgetId, not the id in the JSON. Without
            // "ads", the stored settings stay as they were.
            widget.storyGroup?.let { database.settingsDao.saveStoryGroup(it.copy(widgetId = widgetId)) }
        }
        // The stories are read back from the database so that seen marks from story_user_state are
        // attached.
        storedStories()
    }

    /** The stored stories of the widget, in the server's order. */
    suspend fun storedStories(): List<Story> = withContext(Dispatchers.IO) {
        // This runs one stateOf query per story. A story without a row has no seen mark.
        database.storyDao.storiesOf(widgetId).map { entity ->
            Story(entity).apply { seenAt = database.userDao.stateOf(entity.id)?.seenAt?.let(::Date) }
        }
    }
}
