package com.example.safesail.location

/**
 * Snapshot of the most recent location fix. Held in a single immutable data class so
 * consumers can read it as a whole.
 */
data class LocationState(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val speedKnots: Double = 0.0,
    val courseDegrees: Double = 0.0,
    val headingDegrees: Double = 0.0,
    val accuracyMeters: Double = 0.0,
    val locationError: String? = null,
    val hasFix: Boolean = false,
)
