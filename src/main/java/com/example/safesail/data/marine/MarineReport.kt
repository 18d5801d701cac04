package com.example.safesail.data.marine

/** The current conditions and the hourly forecast that follows them. */
data class MarineReport(
    val now: MarineSnapshot,
    val forecast48h: List<MarineHourPoint>,
)
