package com.example.safesail.data.hazards

/** A community map mark as listed by the hazard server. */
data class MapHazard(
    val id: Int,
    val kind: MapHazardKind,
    val lat: Double,
    val lon: Double,
    val title: String,
    val note: String?,
    val depthM: Double?,
    val vesselName: String?,
    val reportCount: Int,
    val createdAtUtc: String?,
    val distanceNm: Double?,
)
