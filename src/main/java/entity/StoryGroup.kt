package entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import oa.StoryFormat

/** Ad settings of a widget ("story_groups" table): ads go at offset + i * interval, at most maxCount. */
@Entity(tableName = "story_groups")
data class StoryGroup(
    @PrimaryKey val widgetId: Long,
    val isEnabled: Boolean,
    val format: StoryFormat,
    val interval: Int,
    val offset: Int,
    val maxCount: Int,
    val provider: String,
) {
    /**
     * Each call makes a new AdProvider whose key is the provider text as stored.
     */
    fun adProvider() = AdProvider(provider)

    class AdProvider(private val key: String) {
        fun key(): String = key
    }
}
