/*
 * Holds one time step of wind, sea and air readings plus a SeaCondition; the text properties below
 * are getters, recomputed through MarineMath on each read rather than stored.
 */
package com.example.safesail.data.marine

/** Marine and weather values for one time step. */
data class MarineSnapshot(
    val timeISO: String,

    // Atmospheric
    val windSpeedKn: Double,
    val windGustKn: Double?,
    val windDirectionDeg: Double,

    // Sea state
    val waveHeightM: Double?,
    val wavePeriodS: Double?,
    val waveDirectionDeg: Double?,
    val swellHeightM: Double?,

    // Sea surface
    val seaTempC: Double?,
    val currentSpeedKn: Double?,
    val currentDirectionDeg: Double?,

    // Air
    val airTempC: Double?,
    val airPressureHPa: Double?,
    val weatherCode: Int?,
    val precipMm: Double?,

    val condition: SeaCondition,
) {
    val windCardinal: String get() = MarineMath.cardinal(windDirectionDeg)
    /**
     * A null direction gives a null cardinal without calling MarineMath; the current cardinal
     * follows the same rule.
     */
    val waveCardinal: String? get() = waveDirectionDeg?.let(MarineMath::cardinal)
    val currentCardinal: String? get() = currentDirectionDeg?.let(MarineMath::cardinal)
    /**
     * Unlike the cardinals, a null weatherCode is passed straight to MarineMath.weatherLabel,
     * which always returns a label.
     */
    val weatherLabel: String get() = MarineMath.weatherLabel(weatherCode)
}
