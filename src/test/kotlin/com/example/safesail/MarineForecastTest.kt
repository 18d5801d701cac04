/*
 * Tests MarineMath's pure conversions and classifications and MarineForecastService.fetchReport
 * against a local forecast stub. The stub serves both the weather and the marine endpoints, chosen
 * through two system properties that the After method clears. The expected wave heights are read
 * straight from the stub's marine JSON and matched by hour, to check that fetchReport lines marine
 * hours up with weather hours. A second fetch points the marine address at a closed port to check
 * the report still comes with empty marine fields.
 */
package com.example.safesail

import com.example.safesail.data.marine.MarineForecastService
import com.example.safesail.data.marine.MarineMath
import com.example.safesail.data.marine.SeaCondition
import com.example.safesail.stubs.ForecastStub
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules and the data behind Wind & Waves: MarineMath, and fetchReport joining both forecasts. */
class MarineForecastTest {
    /**
     * A fresh stub server is started for each test instance, since JUnit builds a new instance per
     * test.
     */
    private val stub = ForecastStub.start().url

    @After
    fun clearAddresses() {
        System.clearProperty("safesail.forecast.url")
        System.clearProperty("safesail.marine.url")
    }

    @Test
    fun marineMathRules() {
        // 10 m/s × 3600 / 1852 = 19.438 knots.
        assertEquals(19.438, MarineMath.msToKn(10.0), 0.001)
        // Sixteen sectors of 22.5°, each centred on its point, so 11.2° is still N and 11.3° NNE;
        // -90° wraps to W and 725° to 5°, which is N.
        assertEquals(
            listOf("N", "N", "NNE", "NE", "SSW", "W", "N"),
            listOf(0.0, 11.2, 11.3, 45.0, 200.0, -90.0, 725.0).map(MarineMath::cardinal),
        )
        // Codes map by band, and a code outside every band falls back to "Code" and its number;
        // null gives a dash.
        assertEquals(
            listOf(
                "Clear sky", "Partly cloudy", "Fog", "Drizzle", "Rain", "Snow", "Rain showers",
                "Snow showers", "Thunderstorm", "—", "Code 100",
            ),
            listOf(0, 3, 48, 55, 66, 75, 81, 86, 99, null, 100).map(MarineMath::weatherLabel),
        )
        val calm = SeaCondition.CALM
        val moderate = SeaCondition.MODERATE
        val rough = SeaCondition.ROUGH
        // The first value moves to MODERATE at 12 and ROUGH at 22, the second at 20 and 30, the
        // third at 1.0 and 2.0; null values are skipped, and the worst one decides.
        listOf(
            Triple(11.9, 19.9, 0.99) to calm,
            Triple(5.0, null, null) to calm,
            Triple(12.0, null, null) to moderate,
            Triple(5.0, 20.0, null) to moderate,
            Triple(5.0, null, 1.0) to moderate,
            Triple(21.9, 29.9, 1.99) to moderate,
            Triple(22.0, null, null) to rough,
            Triple(5.0, 30.0, 0.5) to rough,
            Triple(5.0, 10.0, 2.0) to rough,
        ).forEach { (w, expected) ->
            assertEquals("$w", expected, MarineMath.assessCondition(w.first, w.second, w.third))
        }
    }

    @Test
    fun fetchReportMatchesMarineHoursToWeatherHoursAndDoesWithoutMarine() = runBlocking {
        System.setProperty("safesail.forecast.url", stub)
        System.setProperty("safesail.marine.url", stub)
        val report = MarineForecastService().fetchReport(LAT, LON)

        // Fetches the same marine hours the service asks for, so the test has its own
        // time-to-height table to compare with.
        val marine = JsonParser.parseString(
            URL("$stub/v1/marine?latitude=$LAT&longitude=$LON&hourly=wave_height,ocean_current_velocity&forecast_days=3&timezone=auto")
                .readText(),
        ).asJsonObject["hourly"] as JsonObject
        val waveAt = marine["time"].asJsonArray.map { it.asString }
            .zip(marine["wave_height"].asJsonArray.map { it.asDouble }).toMap()
        assertEquals(48, report.forecast48h.size)
        // The 48 forecast hours start no earlier than the current hour.
        assertTrue(report.forecast48h.first().timeIso >= report.now.timeISO)
        report.forecast48h.forEach {
            assertEquals(it.timeIso, waveAt[it.timeIso], it.waveHeightM)
            assertNotNull(it.seaTempC)
            assertNotNull(it.currentKn)
        }
        // The current time is cut to its hour, its first 13 characters plus ":00", to find the
        // matching marine hour.
        assertEquals(waveAt[report.now.timeISO.take(13) + ":00"], report.now.waveHeightM)
        // The marine service gives the current in km/h, and 1.852 km/h make a knot.
        val first = report.forecast48h.first()
        val kmh = marine["ocean_current_velocity"].asJsonArray[waveAt.keys.indexOf(first.timeIso)].asDouble
        assertEquals(kmh / 1.852, first.currentKn!!, 0.001)
        assertNotNull(report.now.seaTempC)

        // The marine server is down: the weather still comes, the marine fields stay empty.
        System.setProperty("safesail.marine.url", ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" })
        val weatherOnly = MarineForecastService().fetchReport(LAT, LON)
        assertNull(weatherOnly.now.waveHeightM)
        assertNull(weatherOnly.now.seaTempC)
        assertNull(weatherOnly.now.currentSpeedKn)
        assertNotNull(weatherOnly.now.airTempC)
        assertEquals(48, weatherOnly.forecast48h.size)
        // Every hour still has wind from the weather side while all marine values stay null.
        assertTrue(weatherOnly.forecast48h.all { it.windKn != null && it.waveHeightM == null && it.seaTempC == null })
    }

    private companion object {
        const val LAT = 43.3
        const val LON = 5.37
    }
}
