package com.example.safesail.ui.log

import com.example.safesail.util.GeoMath

/** Latitude and longitude in degrees and minutes, e.g. "59°19.758' N  018°04.104' E". */
fun formatPosition(lat: Double, lon: Double): String =
    GeoMath.formatCoord(lat, true) + "  " + GeoMath.formatCoord(lon, false)
