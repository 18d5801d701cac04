/*
 * Room access to log entries: a live newest-first list, lookup by id, insert-or-replace and
 * delete.
 */
package com.example.safesail.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LogEntryDao {
    @Query("SELECT * FROM log_entries ORDER BY createdAtMillis DESC")
    fun observeAll(): Flow<List<LogEntryEntity>>

    /**
     * Returns null when no row matches; id is the primary key, so at most one row can exist.
     */
    @Query("SELECT * FROM log_entries WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): LogEntryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: LogEntryEntity)

    @Delete
    suspend fun delete(entry: LogEntryEntity)
}
