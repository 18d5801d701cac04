/*
 * Holds one waypoint's latitude and longitude, which AppPreferences stores as a JSON list.
 */
package com.example.safesail.data.prefs

data class SavedMapPoint(
    val lat: Double,
    val lon: Double
)
