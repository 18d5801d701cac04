// Stands in for Open-Meteo's two servers as MarineForecastService calls them: the weather forecast
// (api.open-meteo.com /v1/forecast: current + hourly) and the marine forecast
// (marine-api.open-meteo.com /v1/marine: hourly). It answers in their JSON shape, for the variables
// asked for, with values worked out from the place and the hour, so different places and hours give
// different numbers. Times run hourly from local midnight ("yyyy-MM-ddTHH:mm"); with timezone=auto
// the local time is the longitude's (15° an hour). Ocean current velocity is in km/h, the marine
// service's default.
package com.example.safesail.stubs

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

object ForecastStub : StubHttp() {
    private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
    private val WEATHER = setOf(
        "wind_speed_10m", "wind_direction_10m", "wind_gusts_10m", "temperature_2m",
        "surface_pressure", "weather_code", "precipitation",
    )
    private val MARINE = setOf(
        "wave_height", "wave_period", "wave_direction", "swell_wave_height",
        "sea_surface_temperature", "ocean_current_velocity", "ocean_current_direction",
    )

    override fun handle(endpoint: String, params: Map<String, String>): Pair<Int, Any> {
        val known = when (endpoint) {
            "forecast" -> WEATHER
            "marine" -> MARINE
            else -> return 404 to mapOf("error" to true, "reason" to "Not found")
        }
        val lat = params["latitude"]?.toDoubleOrNull()
        val lon = params["longitude"]?.toDoubleOrNull()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            return 400 to mapOf("error" to true, "reason" to "Latitude and longitude required")
        }
        val hourly = params["hourly"]?.split(',').orEmpty()
        val current = params["current"]?.split(',').orEmpty()
        (hourly + current).firstOrNull { it !in known }?.let {
            return 400 to mapOf("error" to true, "reason" to "Unknown variable '$it'")
        }
        val offset = if (params["timezone"] == "auto") ZoneOffset.ofHours((lon / 15.0).roundToInt()) else ZoneOffset.UTC
        val days = params["forecast_days"]?.toIntOrNull() ?: 7
        val midnight = LocalDate.now(offset).atStartOfDay()
        val hours = (0 until days * 24).map { midnight.plusHours(it.toLong()) }

        // Only the coordinates, the offset and the requested data are sent; Open-Meteo also
        // returns fields such as timezone, elevation and per-variable units, and it snaps the
        // coordinates to its grid where this stub echoes them.
        val body = mutableMapOf<String, Any>("latitude" to lat, "longitude" to lon, "utc_offset_seconds" to offset.totalSeconds)
        if (current.isNotEmpty()) {
            // Current conditions come in 15-minute steps.
            val now = LocalDateTime.now(offset).truncatedTo(ChronoUnit.MINUTES).let { it.minusMinutes(it.minute % 15L) }
            // Open-Meteo's current block also holds an interval field in seconds, which this stub
            // leaves out.
            body["current"] = mapOf("time" to ISO.format(now)) + current.associateWith { value(it, lat, lon, now, offset) }
        }
        if (hourly.isNotEmpty()) {
            body["hourly"] = mapOf("time" to hours.map(ISO::format)) +
                hourly.associateWith { name -> hours.map { value(name, lat, lon, it, offset) } }
        }
        return 200 to body
    }

    /** One variable at one place and local time: smooth weather systems, a daily cycle and the tide. */
    private fun value(name: String, lat: Double, lon: Double, time: LocalDateTime, offset: ZoneOffset): Number {
        val h = time.toEpochSecond(offset) / 3600.0
        val localHour = time.hour + time.minute / 60.0
        val phase = lat * 0.37 + lon * 0.23
        val wind = 6.0 + abs(lat) * 0.15 + 5.0 * sin(h * 2 * PI / 30.0 + phase)
        val windDir = ((lon * 2 + lat + h * 3) % 360.0 + 360.0) % 360.0
        val pressure = 1013.0 - (wind - 10.0) * 1.2
        val wave = 0.2 + wind * 0.07
        val tide = sin(h * 2 * PI / 12.42 + phase)
        return when (name) {
            "wind_speed_10m" -> round(wind, 1)
            "wind_gusts_10m" -> round(wind * 1.35 + 2.0, 1)
            "wind_direction_10m", "wave_direction" -> windDir.roundToInt()
            "temperature_2m" -> round(28.0 - abs(lat) * 0.35 + 4.0 * sin((localHour - 9.0) * 2 * PI / 24.0), 1)
            "surface_pressure" -> round(pressure, 1)
            "weather_code" -> when {
                pressure > 1010.0 -> 0
                pressure > 1006.0 -> 2
                pressure > 1002.0 -> 3
                else -> 61
            }
            "precipitation" -> if (pressure > 1002.0) 0.0 else round((1002.0 - pressure) * 0.3, 1)
            "wave_height" -> round(wave, 2)
            "wave_period" -> round(3.0 + 2.2 * sqrt(wave), 1)
            "swell_wave_height" -> round(wave * 0.6, 2)
            "sea_surface_temperature" -> round(27.0 - abs(lat) * 0.3 + 0.5 * sin((localHour - 15.0) * 2 * PI / 24.0), 1)
            "ocean_current_velocity" -> round(3.6 * (0.1 + 0.3 * abs(tide)), 2)
            "ocean_current_direction" -> (((lat * 3 + lon) % 360.0 + if (tide >= 0) 360.0 else 540.0) % 360.0).roundToInt()
            else -> error("unknown variable $name")
        }
    }

    private fun round(v: Double, digits: Int): Double = (v * 10.0.pow(digits)).roundToLong() / 10.0.pow(digits)
}
