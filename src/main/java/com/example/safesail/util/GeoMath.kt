/*
 * Stateless conversions and sphere geometry for callers that pass plain degrees; nothing checks
 * latitude or longitude ranges.
 */
package com.example.safesail.util

import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Great-circle helpers on a spherical Earth, plus unit conversions and coordinate text.
 */
object GeoMath {
    private const val EARTH_RADIUS_M = 6_371_000.0
    private const val METERS_PER_NM = 1852.0
    /**
     * 3600 / 1852 ≈ 1.9438, so 10 m/s converts to about 19.44 kn.
     */
    private const val KNOTS_PER_MS = 3600.0 / METERS_PER_NM

    fun msToKnots(ms: Double): Double = ms * KNOTS_PER_MS

    /**
     * The Float overload computes in Double and narrows the result.
     */
    fun msToKnots(ms: Float): Float = (ms * KNOTS_PER_MS).toFloat()

    fun metersToNm(meters: Double): Double = meters / METERS_PER_NM

    /** Haversine distance in metres. */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // The atan2 form stays well behaved near antipodes: for a = 1 it gives π/2 and a distance
        // of πR, about 20,015 km.
        return 2 * EARTH_RADIUS_M * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Initial true bearing from the first point to the second, 0 until 360 degrees. */
    fun initialBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dLon)
        // atan2 returns -180 to 180 degrees; adding 360 and taking the remainder maps -90 to 270
        // and keeps 45 at 45.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /** Degrees and decimal minutes with the hemisphere, e.g. 59.3293 gives "59°19.758' N". */
    fun formatCoord(value: Double, isLatitude: Boolean): String {
        val hemisphere = if (isLatitude) {
            if (value >= 0) "N" else "S"
        } else {
            if (value >= 0) "E" else "W"
        }
        val absolute = abs(value)
        var degrees = absolute.toInt()
        var minutes = (absolute - degrees) * 60.0
        // Rounding to three decimals may reach 60.000; carry it into the degrees.
        if (minutes >= 59.9995) {
            degrees += 1
            minutes = 0.0
        }
        // Longitude degrees pad to three digits, e.g. 5.5 gives "005°30.000' E". Minutes pad to
        // six characters, so 5.2 minutes shows as "05.200".
        val degreeFormat = if (isLatitude) "%02d" else "%03d"
        return String.format(Locale.US, "$degreeFormat°%06.3f' %s", degrees, minutes, hemisphere)
    }
}
