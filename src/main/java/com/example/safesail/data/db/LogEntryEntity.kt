/*
 * Row of log_entries. hasPosition and hasSogCog mark whether lat/lon and sogKn/cogDeg hold real
 * readings, since those Double columns are never null.
 */
package com.example.safesail.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "log_entries"
)
data class LogEntryEntity(
    @PrimaryKey
    val id: String,
    val createdAtMillis: Long,
    val title: String,
    val notes: String,
    val hasPosition: Boolean,
    val lat: Double,
    val lon: Double,
    val hasSogCog: Boolean,
    val sogKn: Double,
    val cogDeg: Double
)
