/*
 * Describes a race; Gson maps the snake_case join_code and start_at fields, and startAt may be
 * null.
 */
package com.example.safesail.data.race

import com.google.gson.annotations.SerializedName

data class RaceInfo(
    val id: Int,
    val name: String,
    @SerializedName("join_code") val joinCode: String,
    val status: String,
    @SerializedName("start_at") val startAt: String? = null,
)
