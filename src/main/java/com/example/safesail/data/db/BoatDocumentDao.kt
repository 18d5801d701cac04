/*
 * Room access to boat documents: a live list, plus insert-or-replace, update and delete keyed by
 * the entity's id.
 */
package com.example.safesail.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface BoatDocumentDao {
    /**
     * Soonest due date comes first, and documents sharing a due date list newest-created first.
     */
    @Query("SELECT * FROM boat_documents ORDER BY dueDateMillis ASC, createdAtMillis DESC")
    fun observeAll(): Flow<List<BoatDocumentEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(doc: BoatDocumentEntity)

    @Update
    suspend fun update(doc: BoatDocumentEntity)

    @Delete
    suspend fun delete(doc: BoatDocumentEntity)
}
