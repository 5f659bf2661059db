/*
 * Declares the Room database for story, story user state and story group tables, and gives out one
 * shared instance built lazily from the application context.
 */
package com.calbedex.android_sdk.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ea.SettingsDao
import ea.SlideDao
import ea.StoryDao
import ea.UserDao
import entity.StoryEntity
import entity.StoryGroup
import entity.StoryUserState
import unnamed.Logger

@Database(entities = [StoryEntity::class, StoryUserState::class, StoryGroup::class], version = 1, exportSchema = false)
internal abstract class CytezoDatabase : RoomDatabase() {
    abstract val storyDao: StoryDao
    abstract val userDao: UserDao

    abstract val slideDao: SlideDao

    abstract val settingsDao: SettingsDao

    companion object {
        @Volatile
        private var INSTANCE: CytezoDatabase? = null

        fun getDatabase(context: Context): CytezoDatabase {
            // Reads the volatile field first without a lock; only a null result enters the
            // synchronized block, which checks again so two first callers never build two
            // databases.
            val database = INSTANCE ?: synchronized(this) {
                val instance =
                    INSTANCE ?: Room.databaseBuilder(
                        context.applicationContext,
                        CytezoDatabase::class.java,
                        "cytezo_db"
                    ).fallbackToDestructiveMigration().allowMainThreadQueries().build()
                INSTANCE = instance
                instance
            }
            INSTANCE = database

            Logger.log("Database: $INSTANCE")
            return database
        }

    }

}
