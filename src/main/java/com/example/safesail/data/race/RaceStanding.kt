/*
 * Holds one competitor's row in a race standings list as parsed from JSON by Gson, with snake_case
 * keys mapped through SerializedName and nullable fields for position, speed and timing that may
 * be absent.
 */
package com.example.safesail.data.race

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor, and Gson keeps these
 * defaults for keys missing from the JSON.
 */
data class RaceStanding(
    val rank: Int = 0,
    @SerializedName("entry_id") val entryId: Int = 0,
    @SerializedName("device_id") val deviceId: String = "",
    val name: String = "",
    val tcc: Double = 1.0,
    val lat: Double? = null,
    val lon: Double? = null,
    @SerializedName("sog_kn") val sogKn: Double? = null,
    @SerializedName("marks_passed") val marksPassed: Int = 0,
    @SerializedName("marks_total") val marksTotal: Int = 0,
    @SerializedName("next_mark_name") val nextMarkName: String? = null,
    @SerializedName("next_mark_seq") val nextMarkSeq: Int? = null,
    @SerializedName("dist_next_m") val distNextM: Double? = null,
    val finished: Boolean = false,
    @SerializedName("elapsed_sec") val elapsedSec: Int? = null,
    @SerializedName("corrected_sec") val correctedSec: Int? = null,
    val status: String = ""
)
