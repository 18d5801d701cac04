/*
 * Room database keeping log entries, tracks and boat documents in one file. It is built lazily
 * once per process and hands out a DAO for each table.
 */
package com.example.safesail.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [LogEntryEntity::class, TrackEntity::class, BoatDocumentEntity::class],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun logEntryDao(): LogEntryDao
    abstract fun trackDao(): TrackDao
    abstract fun boatDocumentDao(): BoatDocumentDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // The second check under the lock stops two racing threads from building two
            // instances. Using applicationContext avoids holding on to an Activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "safesail.db"
                ).build().also { INSTANCE = it }
            }
        }
    }
}
