/*
 * Room access to recorded tracks, listed live by newest date first, with lookup by id,
 * insert-or-replace and two ways to delete.
 */
package com.example.safesail.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    @Query("SELECT * FROM tracks ORDER BY dateMillis DESC")
    fun observeAll(): Flow<List<TrackEntity>>

    @Query("SELECT * FROM tracks WHERE id = :id")
    suspend fun getById(id: String): TrackEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(track: TrackEntity)

    @Delete
    suspend fun delete(track: TrackEntity)

    /**
     * Deletes by key without loading the entity first; an unknown id simply removes nothing.
     */
    @Query("DELETE FROM tracks WHERE id = :id")
    suspend fun deleteById(id: String)
}
