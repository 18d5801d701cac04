/*
 * Immutable recorder snapshot, where startMillis stays null until start is called.
 */
package com.example.safesail.ui.track

data class TrackRecorderState(
    val isRecording: Boolean = false,
    val points: List<TrackPoint> = emptyList(),
    val startMillis: Long? = null
)
