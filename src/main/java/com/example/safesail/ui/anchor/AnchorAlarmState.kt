/*
 * Immutable snapshot of the anchor watch: zone center and radius, monitoring and outside flags,
 * last distance, and recorded track.
 */
package com.example.safesail.ui.anchor

data class AnchorAlarmState(
    val isMonitoring: Boolean = false,
    val isOutside: Boolean = false,
    val lastDistanceMeters: Double = 0.0,
    val centerLat: Double? = null,
    val centerLon: Double? = null,
    val radiusMeters: Double = 20.0,
    val pathPoints: List<AnchorPathPoint> = emptyList(),
    val watchStartedMillis: Long? = null
)
