package com.example.safesail.data.marine

/** One forecast hour; marine fields are null where the marine model has no data. */
data class MarineHourPoint(
    val timeIso: String,
    val windKn: Double?,
    val gustKn: Double?,
    val windDirDeg: Double?,
    val airTempC: Double?,
    val seaTempC: Double?,
    val waveHeightM: Double?,
    val wavePeriodS: Double?,
    val currentKn: Double?,
)
