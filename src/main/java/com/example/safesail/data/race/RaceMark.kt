/*
 * Describes a course mark at a position; radius_m maps to radiusM, which defaults to 40 in
 * constructor calls that omit it.
 */
package com.example.safesail.data.race

import com.google.gson.annotations.SerializedName

data class RaceMark(
    val id: Int,
    val seq: Int,
    val type: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    @SerializedName("radius_m") val radiusM: Int = 40,
)
