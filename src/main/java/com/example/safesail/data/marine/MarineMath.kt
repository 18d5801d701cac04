/*
 * Pure functions that convert wind speed to knots, grade sea conditions, and turn directions and
 * weather codes into display text.
 */
package com.example.safesail.data.marine

/** Unit conversion and the plain rules behind the Wind & Waves readings. */
object MarineMath {
    private val CARDINALS = listOf(
        "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW",
    )

    /**
     * One knot is 1852 m per hour, so 10 m/s gives 36000 / 1852 ≈ 19.4 kn.
     */
    fun msToKn(ms: Double): Double = ms * 3600.0 / 1852.0

    /**
     * ROUGH from 22 kn of wind (Beaufort 6), 30 kn gusts or 2 m waves; MODERATE from 12 kn
     * (Beaufort 4), 20 kn gusts or 1 m waves; CALM below. Missing gusts or waves do not count.
     */
    fun assessCondition(windKn: Double, gustKn: Double?, waveM: Double?): SeaCondition {
        // A null gust or wave becomes 0, which never reaches a threshold, so only the other
        // readings decide.
        val gust = gustKn ?: 0.0
        val wave = waveM ?: 0.0
        return when {
            // Any one reading is enough: 15 kn of wind with 2.1 m waves is ROUGH.
            windKn >= 22.0 || gust >= 30.0 || wave >= 2.0 -> SeaCondition.ROUGH
            windKn >= 12.0 || gust >= 20.0 || wave >= 1.0 -> SeaCondition.MODERATE
            else -> SeaCondition.CALM
        }
    }

    /** 16-point compass name of a direction in degrees, e.g. 350 gives "N" and 200 gives "SSW". */
    fun cardinal(deg: Double): String {
        // Brings any angle, negative or above 360, into [0, 360); for example, -10 becomes 350.
        val normalized = ((deg % 360.0) + 360.0) % 360.0
        // Adding half a sector rounds to the nearest of 16 sectors of 22.5°. For 350 this gives
        // 16, and % 16 wraps it to 0, which is "N".
        return CARDINALS[((normalized / 22.5) + 0.5).toInt() % 16]
    }

    /** A short label for each WMO weather code group used by Open-Meteo. */
    fun weatherLabel(code: Int?): String = when (code) {
        // A null weather code shows a dash; codes not listed fall through to "Code" followed by
        // the number.
        null -> "—"
        0 -> "Clear sky"
        1, 2, 3 -> "Partly cloudy"
        45, 48 -> "Fog"
        in 51..57 -> "Drizzle"
        in 61..67 -> "Rain"
        in 71..77 -> "Snow"
        in 80..82 -> "Rain showers"
        85, 86 -> "Snow showers"
        in 95..99 -> "Thunderstorm"
        else -> "Code $code"
    }
}
