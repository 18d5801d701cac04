/*
 * One recorded track fix with its speed, course, distance from the anchor, and outside flag.
 */
package com.example.safesail.ui.anchor

data class AnchorPathPoint(
    val lat: Double,
    val lon: Double,
    val timestampMillis: Long,
    val speedKn: Double,
    val courseDeg: Double,
    val distanceFromAnchorM: Double,
    val outside: Boolean
)
