package com.example.safesail.data.hazards

/** Outcome of a "not true" report: the new count, whether the mark is gone, or a repeat report. */
data class MapHazardReportResult(
    val reportCount: Int,
    val removed: Boolean,
    val already: Boolean,
)
