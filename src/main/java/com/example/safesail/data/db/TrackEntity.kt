/*
 * Row of tracks: a named, dated track whose points are stored as one JSON string, alongside
 * summary distance and duration.
 */
package com.example.safesail.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tracks")
data class TrackEntity(
    @PrimaryKey val id: String,
    val name: String,
    val dateMillis: Long,

    // Track points stored as JSON
    val pointsJson: String,

    val distanceNm: Double,
    val durationSec: Double
)
