/*
 * Row of boat_documents keyed by a string id: a titled, categorised item with due date, notes and
 * reminder settings, whose calendarEventId defaults to null.
 */
package com.example.safesail.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "boat_documents")
data class BoatDocumentEntity(
    @PrimaryKey val id: String,
    val createdAtMillis: Long,
    val title: String,
    val category: String,
    val dueDateMillis: Long,
    val notes: String,
    val remindMask: Int,
    val syncToCalendar: Boolean,
    val calendarEventId: String? = null
)
