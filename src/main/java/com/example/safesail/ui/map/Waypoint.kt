package com.example.safesail.ui.map

/** A map waypoint. */
data class Waypoint(val lat: Double, val lon: Double)
