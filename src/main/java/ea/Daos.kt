/*
 * Room query interfaces for stored stories, per-story user timestamps and per-widget ad settings,
 * with rows keyed by story id or widget id.
 */
package ea

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import entity.StoryEntity
import entity.StoryGroup
import entity.StoryUserState

@Dao
interface StoryDao {
    /**
     * REPLACE overwrites a stored story with the same id, even one saved under another widget.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(stories: List<StoryEntity>)

    @Query("DELETE FROM stories WHERE widgetId = :widgetId")
    fun deleteWidget(widgetId: Long)

    /**
     * Returns an empty list for a widget with nothing stored; stories that share a position have
     * no set order among themselves.
     */
    @Query("SELECT * FROM stories WHERE widgetId = :widgetId ORDER BY position")
    fun storiesOf(widgetId: Long): List<StoryEntity>
}

@Dao
interface UserDao {
    @Query("SELECT * FROM story_user_state WHERE storyId = :storyId")
    fun stateOf(storyId: Long): StoryUserState?

    @Query("INSERT OR IGNORE INTO story_user_state (storyId) VALUES (:storyId)")
    fun ensure(storyId: Long)

    /**
     * These UPDATEs change nothing until ensure has created the story's row, so ensure must run
     * first.
     */
    @Query("UPDATE story_user_state SET startedAt = :at WHERE storyId = :storyId")
    fun setStarted(storyId: Long, at: Long)

    @Query("UPDATE story_user_state SET seenAt = :at WHERE storyId = :storyId")
    fun setSeen(storyId: Long, at: Long)
}

/** Declared by CytezoDatabase; nothing reads or writes slides. */
@Dao
interface SlideDao

@Dao
interface SettingsDao {
    /**
     * REPLACE keeps one settings row per widget id; storyGroup returns null until one is saved.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveStoryGroup(group: StoryGroup)

    @Query("SELECT * FROM story_groups WHERE widgetId = :widgetId")
    fun storyGroup(widgetId: Long): StoryGroup?
}
