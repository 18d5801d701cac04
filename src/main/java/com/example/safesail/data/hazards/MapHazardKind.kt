/*
 * Maps the server's mark kind strings to an enum and back.
 */
package com.example.safesail.data.hazards

import java.util.Locale

/** Mark kinds; [api] is the value the server stores and MapMarkerIcons.communityMark draws. */
enum class MapHazardKind(val api: String) {
    HAZARD("hazard"),
    BUOY("buoy"),
    BUOY_PORT("buoy_port"),
    BUOY_STBD("buoy_stbd"),
    CARDINAL_N("cardinal_n"),
    CARDINAL_E("cardinal_e"),
    CARDINAL_S("cardinal_s"),
    CARDINAL_W("cardinal_w"),
    DEPTH("depth");

    /**
     * The input is trimmed and lowercased first, so " Buoy_Port " gives BUOY_PORT. Null, blank and
     * unknown values give HAZARD.
     */
    companion object {
        /** A missing or unknown kind is shown as a hazard. */
        fun fromApi(value: String?): MapHazardKind =
            entries.firstOrNull { it.api == value?.trim()?.lowercase(Locale.ROOT) } ?: HAZARD
    }
}
