/*
 * Checks the Wind & Waves screen end to end: pass the splash, open the card, feed one GPS fix,
 * then compare the screen with reports fetched directly through MarineForecastService from the
 * same local forecast server. FreshApp grants location up front, so no prompt interrupts. The
 * second test points the forecast address at a closed port, expects the error, then restores the
 * address and uses Refresh to fetch again.
 */
package com.example.safesail

import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.safesail.data.marine.MarineForecastService
import com.example.safesail.data.marine.MarineReport
import com.example.safesail.stubs.ForecastStub
import java.net.ServerSocket
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Wind & Waves: from Home, a fix, then the forecast for it; and the forecast server down. */
@RunWith(RobolectricTestRunner::class)
class WindWavesTest {
    @get:Rule(order = 0) val fresh = FreshApp(*LOCATION)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // Both forecast addresses point at the stand-in before the activity starts.
    private val stub = ForecastStub.start().url.also {
        System.setProperty("safesail.forecast.url", it)
        System.setProperty("safesail.marine.url", it)
    }

    @After
    fun clearAddresses() {
        System.clearProperty("safesail.forecast.url")
        System.clearProperty("safesail.marine.url")
    }

    @Test
    fun theFixBringsTheNowBlockAndTheTable() {
        val before = report()
        openWithFix()
        compose.waitForText("FORECAST 48H")
        val after = report()
        val texts = compose.screenTexts()
        // The screen fetched between the two reports: it shows one of them (the stand-in's values
        // change in 15-minute steps).
        assertTrue("$texts", listOf(before, after).any { r -> shown(r).all { it in texts } })
        // The hour rows read 'dd HH:00'; shown() builds the same form from timeIso, where
        // 'yyyy-MM-ddTHH:mm' minus its first eight characters is 'ddTHH:mm', with T then replaced
        // by a space. Forty-eight such texts means one row per hour.
        assertEquals(48, texts.count { Regex("\\d\\d \\d\\d:00").matches(it) })
        listOf("WIND", "GUST", "WAVES", "SEA TEMP", "AIR TEMP", "CURRENT", "METEO", "Open-Meteo · hourly")
            .forEach { assertTrue(it, it in texts) }
    }

    @Test
    fun forecastServerDownShowsTheErrorAndRefreshFetchesAgain() {
        // ServerSocket(0) takes a free port and use closes it again, so nothing listens there and
        // the connection is refused.
        System.setProperty("safesail.forecast.url", ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" })
        openWithFix()
        compose.waitForText("Forecast error")
        compose.onNodeWithText("Failed to connect", substring = true).assertExists()

        // Only the weather address is restored; the marine one stayed on the working server all
        // along.
        System.setProperty("safesail.forecast.url", stub)
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("FORECAST 48H")
        compose.onNodeWithText("Forecast error").assertDoesNotExist()
    }

    private fun openWithFix() {
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(1_700)
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText("Wind & Waves").performScrollTo().performClick()
        compose.onNodeWithText("Waiting for location…").assertExists()
        val lm = compose.activity.application.getSystemService(LocationManager::class.java)
        // The fix goes through the application's LocationManager shadow; waitForIdle after it lets
        // the app's location callback run.
        shadowOf(lm).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = LAT
                longitude = LON
                accuracy = 3f
                speed = 2f
                bearing = 90f
                time = System.currentTimeMillis()
            },
        )
        compose.waitForIdle()
    }

    private fun report() = runBlocking { MarineForecastService().fetchReport(LAT, LON) }

    /** What the screen shows of a report: wind, gust direction, waves, condition, first and last hour. */
    private fun shown(r: MarineReport) = listOf(
        String.format(Locale.US, "%.1f kn", r.now.windSpeedKn),
        "${r.now.windCardinal} · FROM ${r.now.windDirectionDeg.roundToInt()}°",
        String.format(Locale.US, "%.1f m", r.now.waveHeightM),
        listOf("OK — calm conditions", "Caution — moderate conditions", "Alert — rough conditions")[r.now.condition.ordinal],
        r.forecast48h.first().timeIso.drop(8).replace('T', ' '),
        r.forecast48h.last().timeIso.drop(8).replace('T', ' '),
        "Open-Meteo • ${r.now.timeISO}",
    )

    private companion object {
        const val LAT = 43.3
        const val LON = 5.37
    }
}
