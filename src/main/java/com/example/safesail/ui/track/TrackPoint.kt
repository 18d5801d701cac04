/*
 * One recorded position fix with time, speed in knots and course; id defaults to a random UUID.
 */
package com.example.safesail.ui.track

import java.util.UUID

data class TrackPoint(
    val id: String = UUID.randomUUID().toString(),
    val lat: Double,
    val lon: Double,
    val timestampMillis: Long,
    val speedKn: Double,
    val courseDeg: Double
)
