/*
 * Builds current conditions and a 48-hour hourly forecast for one coordinate by calling a weather
 * endpoint and a marine endpoint, then merging the two JSON responses. fetchReport runs both
 * requests at once on the IO dispatcher. The weather response is required, while a failed marine
 * request only leaves the sea fields null. Marine rows are matched to weather hours by exact
 * timestamp or by hour prefix. Wind, gust and wave values then go to MarineMath for unit
 * conversion and a condition rating.
 */
package com.example.safesail.data.marine

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Both collaborators can be injected. The default client waits 15 s to connect and 20 s per read,
 * so a stalled request ends in an exception rather than suspending forever.
 */
class MarineForecastService(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
    private val gson: Gson = Gson()
) {
    /**
     * Drops the forecast, but still makes both requests and builds all 48 hourly points.
     */
    suspend fun fetchNow(lat: Double, lon: Double): MarineSnapshot = fetchReport(lat, lon).now

    suspend fun fetchReport(lat: Double, lon: Double): MarineReport = withContext(Dispatchers.IO) {
        // Inside coroutineScope, a failing weather request cancels the marine request still
        // running and rethrows to the caller.
        coroutineScope {
            val weatherJob = async { fetch(weatherUrl(lat, lon)) }
            // Marine data is optional: a failed request yields null instead of failing the report.
            val marineJob = async {
                runCatching { fetch(marineUrl(lat, lon)) }.getOrNull()
            }

            // await rethrows any network or HTTP error from the weather request, so the whole
            // report fails.
            val wx = gson.fromJson(weatherJob.await(), WeatherResponse::class.java)
            // A response without a current block ends with IllegalStateException.
            val curr = wx.current ?: error("No wind data")
            val mx = marineJob.await()?.let { gson.fromJson(it, MarineResponse::class.java) }
            // mIdx is -1 when marine data is missing or has no times. getOrNull(-1) gives null, so
            // every marine field below is then null.
            val mIdx = mx?.nearestHourlyIndex(curr.time) ?: -1

            // These values are already in knots because weatherUrl sends wind_speed_unit=kn.
            val windKn = curr.windSpeed10m
            val gustKn = curr.windGusts10m
            val waveH = mx?.hourly?.waveHeight?.getOrNull(mIdx)

            // All marine fields read the same row mIdx. Current velocity is divided by 3.6 before
            // msToKn, so a reading of 7.2 reaches msToKn as 2.0.
            val now = MarineSnapshot(
                timeISO = curr.time,
                windSpeedKn = windKn,
                windGustKn = gustKn,
                windDirectionDeg = curr.windDirection10m,
                waveHeightM = waveH,
                wavePeriodS = mx?.hourly?.wavePeriod?.getOrNull(mIdx),
                waveDirectionDeg = mx?.hourly?.waveDirection?.getOrNull(mIdx),
                swellHeightM = mx?.hourly?.swellHeight?.getOrNull(mIdx),
                seaTempC = mx?.hourly?.seaTemp?.getOrNull(mIdx),
                currentSpeedKn = mx?.hourly?.currentVelocity?.getOrNull(mIdx)?.let { MarineMath.msToKn(it / 3.6) },
                currentDirectionDeg = mx?.hourly?.currentDirection?.getOrNull(mIdx),
                airTempC = curr.temperature2m,
                airPressureHPa = curr.surfacePressure,
                weatherCode = curr.weatherCode,
                precipMm = curr.precipitation,
                condition = MarineMath.assessCondition(windKn, gustKn, waveH)
            )
            // The forecast window is anchored to the time of the current observation.
            val forecast = buildForecast48h(wx, mx, curr.time)
            MarineReport(now = now, forecast48h = forecast)
        }
    }

    /**
     * Walks the weather hourly series from the first entry not earlier than fromIso. Each step
     * takes marine values from the matching row.
     */
    private fun buildForecast48h(
        wx: WeatherResponse,
        mx: MarineResponse?,
        fromIso: String
    ): List<MarineHourPoint> {
        val wxTimes = wx.hourly?.time ?: return emptyList()
        if (wxTimes.isEmpty()) return emptyList()
        // Timestamps in one ISO format sort correctly as strings. A current time 15 minutes past
        // an hour sorts after that hour's entry, so the forecast starts at the next hour. If no
        // entry qualifies, it starts from index 0.
        val startIdx = wxTimes.indexOfFirst { it >= fromIso }.let { if (it < 0) 0 else it }
        // With 72 hourly rows (three days) and startIdx 30, endIdx is 72, which gives 42 points
        // instead of 48.
        val endIdx = (startIdx + 48).coerceAtMost(wxTimes.size)
        val mxTimes = mx?.hourly?.time ?: emptyList()
        return (startIdx until endIdx).map { i ->
            val time = wxTimes[i]
            // An exact timestamp match is tried first, then nearestHourlyIndex. A marine series
            // that never shares an hour therefore supplies its first row for every point. The
            // index is -1 only when the marine times are empty.
            val mi = if (mxTimes.isEmpty()) -1 else
                mxTimes.indexOf(time).takeIf { it >= 0 } ?: mx?.nearestHourlyIndex(time) ?: -1
            MarineHourPoint(
                timeIso = time,
                windKn = wx.hourly?.windSpeed?.getOrNull(i),
                gustKn = wx.hourly?.windGusts?.getOrNull(i),
                windDirDeg = wx.hourly?.windDir?.getOrNull(i),
                airTempC = wx.hourly?.temp?.getOrNull(i),
                seaTempC = mx?.hourly?.seaTemp?.getOrNull(mi),
                waveHeightM = mx?.hourly?.waveHeight?.getOrNull(mi),
                wavePeriodS = mx?.hourly?.wavePeriod?.getOrNull(mi),
                currentKn = mx?.hourly?.currentVelocity?.getOrNull(mi)?.let { MarineMath.msToKn(it / 3.6) }
            )
        }
    }

    /**
     * The base URL can be replaced through a system property, and toHttpUrl throws on a malformed
     * value. Three forecast days give enough hourly rows to cover 48 hours past the current hour.
     */
    private fun weatherUrl(lat: Double, lon: Double): String {
        return (System.getProperty("safesail.forecast.url", "https://api.open-meteo.com") + "/v1/forecast").toHttpUrl().newBuilder()
            .addQueryParameter("latitude", lat.toString())
            .addQueryParameter("longitude", lon.toString())
            .addQueryParameter(
                "current",
                "wind_speed_10m,wind_direction_10m,wind_gusts_10m,temperature_2m,surface_pressure,weather_code,precipitation"
            )
            .addQueryParameter(
                "hourly",
                "wind_speed_10m,wind_direction_10m,wind_gusts_10m,temperature_2m"
            )
            .addQueryParameter("wind_speed_unit", "kn")
            .addQueryParameter("forecast_days", "3")
            .addQueryParameter("timezone", "auto")
            .build()
            .toString()
    }

    /**
     * Uses the same location and day parameters but no current block and no unit parameter. The
     * marine values therefore come in the endpoint's own units.
     */
    private fun marineUrl(lat: Double, lon: Double): String {
        return (System.getProperty("safesail.marine.url", "https://marine-api.open-meteo.com") + "/v1/marine").toHttpUrl().newBuilder()
            .addQueryParameter("latitude", lat.toString())
            .addQueryParameter("longitude", lon.toString())
            .addQueryParameter(
                "hourly",
                "wave_height,wave_period,wave_direction,swell_wave_height,sea_surface_temperature,ocean_current_velocity,ocean_current_direction"
            )
            .addQueryParameter("forecast_days", "3")
            .addQueryParameter("timezone", "auto")
            .build()
            .toString()
    }

    /**
     * Blocking call, used only inside the IO dispatcher. Any non-2xx status throws, `use` closes
     * the response, and a missing body becomes an empty string.
     */
    private fun fetch(url: String): String {
        val req = Request.Builder().url(url).get().build()
        return client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) error("badResponse ${res.code}")
            res.body?.string().orEmpty()
        }
    }

    /**
     * Gson fills these classes reflectively. A missing non-null Double reads as 0.0, and a missing
     * String or list reads as null despite its declared type.
     */
    private data class WeatherResponse(val current: Current?, val hourly: WeatherHourly?) {
        data class Current(
            val time: String,
            @SerializedName("wind_speed_10m") val windSpeed10m: Double,
            @SerializedName("wind_direction_10m") val windDirection10m: Double,
            @SerializedName("wind_gusts_10m") val windGusts10m: Double?,
            @SerializedName("temperature_2m") val temperature2m: Double?,
            @SerializedName("surface_pressure") val surfacePressure: Double?,
            @SerializedName("weather_code") val weatherCode: Int?,
            val precipitation: Double?
        )
        data class WeatherHourly(
            val time: List<String>,
            @SerializedName("wind_speed_10m") val windSpeed: List<Double>?,
            @SerializedName("wind_direction_10m") val windDir: List<Double>?,
            @SerializedName("wind_gusts_10m") val windGusts: List<Double>?,
            @SerializedName("temperature_2m") val temp: List<Double>?
        )
    }

    /**
     * Each optional list is parallel to time: index i of any list belongs to time[i].
     */
    private data class MarineResponse(val hourly: Hourly) {
        data class Hourly(
            val time: List<String>,
            @SerializedName("wave_height") val waveHeight: List<Double>?,
            @SerializedName("wave_period") val wavePeriod: List<Double>?,
            @SerializedName("wave_direction") val waveDirection: List<Double>?,
            @SerializedName("swell_wave_height") val swellHeight: List<Double>?,
            @SerializedName("sea_surface_temperature") val seaTemp: List<Double>?,
            @SerializedName("ocean_current_velocity") val currentVelocity: List<Double>?,
            @SerializedName("ocean_current_direction") val currentDirection: List<Double>?
        )

        // Matches on the hour prefix (yyyy-MM-ddTHH); falls back to the first entry, or -1 if there is none.
        fun nearestHourlyIndex(iso: String): Int {
            /**
             * For a value like yyyy-MM-ddT14:30, take(13) keeps everything up to T14.
             */
            val needle = iso.take(13)
            val exact = hourly.time.indexOfFirst { it.startsWith(needle) }
            if (exact >= 0) return exact
            return if (hourly.time.isEmpty()) -1 else 0
        }
    }
}
