/*
 * Holds the route strings used for screen navigation; the two detail routes carry a brace
 * placeholder and pair with a builder function that puts a concrete id in that slot.
 */
package com.example.safesail.ui.navigation

object Routes {
    const val SPLASH = "splash"
    const val HOME = "home"
    const val MAP_NAVIGATE = "map_navigate"
    const val NAVIGATION = "navigation"
    const val EMERGENCY = "emergency"
    const val ANCHOR_ALARM = "anchor_alarm"
    const val REGATTA = "regatta"
    const val CAPTAINS_LOG = "captains_log"
    const val LOG_DETAIL = "log_detail/{entryId}"
    /**
     * Inserts the id as given, e.g. logDetail("42") gives "log_detail/42", the same shape as the
     * LOG_DETAIL pattern.
     */
    fun logDetail(entryId: String) = "log_detail/$entryId"
    const val BOAT_DOCUMENTS = "boat_documents"
    const val WIND_WAVES = "wind_waves"
    const val TRACK_HISTORY = "track_history"
    const val TRACK_DETAIL = "track_detail/{trackId}"
    fun trackDetail(trackId: String) = "track_detail/$trackId"
    const val ABOUT = "about"
    const val SETTINGS = "settings"
}
