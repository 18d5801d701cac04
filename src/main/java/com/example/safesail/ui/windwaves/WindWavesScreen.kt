/*
 * Connects the shared location state to a marine forecast fetch and renders the result. Entering
 * the screen starts location updates, asking for fine or coarse permission first when needed, and
 * leaving the screen stops them. A fetch effect keyed on having a fix and on a refresh counter
 * writes the report, the error text and the loading flag into remembered state. The body reads
 * that state to choose a status line, an error block and the report views: readings in cells, a
 * coloured condition card and an hourly table. Every number goes through one helper that falls
 * back to the N/A string.
 */
package com.example.safesail.ui.windwaves

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.data.marine.MarineForecastService
import com.example.safesail.data.marine.MarineHourPoint
import com.example.safesail.data.marine.MarineMath
import com.example.safesail.data.marine.MarineReport
import com.example.safesail.data.marine.MarineSnapshot
import com.example.safesail.data.marine.SeaCondition
import com.example.safesail.i18n.AppStrings
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.location.SafeSailLocationManager
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.theme.SafeSailCard
import com.example.safesail.ui.theme.SafeSailEmergency
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Wind & Waves: the Open-Meteo forecast for the boat's position, fetched at the first fix of each
 * visit and again on refresh: the conditions now, the sea condition and the next 48 hours.
 */
@Composable
fun WindWavesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val t = LocalAppStrings.current
    val manager = SafeSailLocationManager.get(context)
    val loc by manager.state.collectAsState()
    // Remembered so one service instance serves every fetch of this visit, instead of a new one on
    // each recomposition.
    val service = remember { MarineForecastService() }

    var report by remember { mutableStateOf<MarineReport?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Only a change of this counter matters: it is a key of the fetch effect, so each increment
    // runs the fetch again.
    var refreshes by remember { mutableIntStateOf(0) }

    // Any single grant starts updates, so coarse location alone is enough. If both are refused,
    // nothing starts and the screen keeps showing the waiting text.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.any { it }) manager.start()
    }

    // Runs once each time the screen enters composition, and asks for permission only when the
    // manager reports none.
    LaunchedEffect(Unit) {
        if (manager.hasPermission()) {
            manager.start()
        } else {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    // Stopping on dispose pairs with the start above, so location updates end when the screen
    // leaves.
    DisposableEffect(Unit) {
        onDispose { manager.stop() }
    }

    // Keyed on hasFix, not on the fix itself: the first fix fetches, later fixes don't; refresh
    // fetches again for the latest fix.
    LaunchedEffect(loc.hasFix, refreshes) {
        // If either coordinate is null, the effect ends here and leaves loading, error and any
        // earlier report as they were.
        val lat = loc.latitude ?: return@LaunchedEffect
        val lon = loc.longitude ?: return@LaunchedEffect
        loading = true
        // The old error is cleared but the old report is kept, so a refresh shows the previous
        // figures until the new report arrives.
        error = null
        try {
            report = service.fetchReport(lat, lon)
        } catch (e: Exception) {
            // The message can be null, so the exception's own text is the fallback shown under the
            // error title.
            error = e.message ?: e.toString()
        }
        // Reached after both success and failure, so the refresh button is enabled again either
        // way.
        loading = false
    }

    // The refresh action is enabled only with a fix and no fetch running, so taps cannot start
    // another fetch while one is in flight.
    ScreenScaffold(
        title = t.windWaves,
        onBack = onBack,
        actions = {
            IconButton(onClick = { refreshes++ }, enabled = loc.hasFix && !loading) {
                Icon(Icons.Filled.Refresh, contentDescription = t.refresh, tint = SafeSailWhite)
            }
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // At most one status line shows, and a missing fix wins over loading. The error and
            // the report below are independent, so an earlier report stays visible under a new
            // error.
            when {
                !loc.hasFix -> Text(t["waiting_location"], color = SafeSailGray, fontSize = 14.sp)
                loading -> Text(t["fetching_forecast"], color = SafeSailGray, fontSize = 14.sp)
            }
            error?.let {
                Text(t["forecast_error"], color = SafeSailEmergency, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(it, color = SafeSailGray, fontSize = 13.sp)
            }
            report?.let { r ->
                NowBlock(r.now, t)
                ConditionCard(r.now, t)
                ForecastTable(r.forecast48h, t)
                // The stamp is the time of the current snapshot, passed into the localized
                // template.
                Text(t.f("open_meteo_updated", r.now.timeISO), color = SafeSailGray, fontSize = 12.sp)
            }
        }
    }
}

/** A number in the US locale (as AppStrings.f formats), or N/A when there is none. */
private fun num(value: Double?, pattern: String, t: AppStrings): String =
    value?.let { String.format(Locale.US, pattern, it) } ?: t["na"]

@Composable
private fun NowBlock(now: MarineSnapshot, t: AppStrings) {
    val waves = now.waveHeightM
    // Without a wave height, the sub line gives the offshore hint instead. With one it reads like
    // "8.0 s · NW", showing N/A for a missing period or direction.
    val wavesSub = if (waves == null) t["only_offshore"]
        else "${num(now.wavePeriodS, "%.1f s", t)} · ${now.waveCardinal ?: t["na"]}"
    val currentSub = if (now.currentSpeedKn == null) t["no_current"] else now.currentCardinal ?: t["na"]
    // Pressure is rounded to whole hectopascals, e.g. 1013.4 gives "1013 hPa". Precipitation
    // always appears, as N/A when missing.
    val meteoSub = (now.airPressureHPa?.let { String.format(Locale.US, "%.0f hPa", it) } ?: t["pressure_na"]) +
        " · " + t.f("precip_mm", num(now.precipMm, "%.1f", t))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Cell(t["label_wind"], num(now.windSpeedKn, "%.1f kn", t), null, Modifier.weight(1f))
            // The gust cell carries the wind direction for both wind cells; degrees are rounded,
            // e.g. 247.6 shows as 248.
            Cell(
                t["label_gust"],
                num(now.windGustKn, "%.1f kn", t),
                "${now.windCardinal} · ${t.f("from_dir", now.windDirectionDeg.roundToInt())}",
                Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Cell(t["label_waves"], num(waves, "%.1f m", t), wavesSub, Modifier.weight(1f))
            Cell(t["label_sea_temp"], num(now.seaTempC, "%.1f°C", t), null, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Cell(t["label_air_temp"], num(now.airTempC, "%.1f°C", t), null, Modifier.weight(1f))
            Cell(t["label_current"], num(now.currentSpeedKn, "%.1f kn", t), currentSub, Modifier.weight(1f))
        }
        Cell(t["label_meteo"], now.weatherLabel, meteoSub, Modifier.fillMaxWidth())
    }
}

@Composable
private fun Cell(label: String, value: String, sub: String?, modifier: Modifier) {
    // Modifier order matters: clipping before the background gives the card its rounded corners,
    // and padding after it insets the text inside the card.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(SafeSailCard)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, color = SafeSailGray, fontSize = 11.sp)
        Text(value, color = SafeSailWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // A null sub line is left out, so the card backgrounds in one row can end at different
        // heights.
        sub?.let { Text(it, color = SafeSailGray, fontSize = 12.sp) }
    }
}

/** The condition from MarineMath's rules, with the readings it rests on. */
@Composable
private fun ConditionCard(now: MarineSnapshot, t: AppStrings) {
    // The when covers every SeaCondition value, so a new value fails to compile until it gets a
    // string key and a colour here.
    val (key, colour) = when (now.condition) {
        SeaCondition.CALM -> "cond_calm" to Color(0xFF4CAF50)
        SeaCondition.MODERATE -> "cond_moderate" to Color.Yellow
        SeaCondition.ROUGH -> "cond_rough" to SafeSailEmergency
    }
    // The gust part is appended only when a gust exists; otherwise the line ends after speed and
    // direction.
    val wind = t.f("wind_line", num(now.windSpeedKn, "%.1f", t), now.windCardinal) +
        (now.windGustKn?.let { t.f("gust_part", num(it, "%.1f", t)) } ?: "")
    // Period is reported only alongside a height. With no height, the whole line becomes the
    // waves-N/A text even if a period exists.
    val waves = now.waveHeightM?.let { h ->
        t.f("wave_line", num(h, "%.1f", t)) + (now.wavePeriodS?.let { t.f("period_part", num(it, "%.1f", t)) } ?: "")
    } ?: t["waves_na"]
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SafeSailCard)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(t[key], color = colour, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(wind, color = SafeSailWhite, fontSize = 13.sp)
        Text(waves, color = SafeSailWhite, fontSize = 13.sp)
        Text(t.f("sea_line", num(now.seaTempC, "%.1f", t), now.weatherLabel), color = SafeSailWhite, fontSize = 13.sp)
    }
}

@Composable
private fun ForecastTable(points: List<MarineHourPoint>, t: AppStrings) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(t["forecast_48h"], color = SafeSailWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(t["hourly_source"], color = SafeSailGray, fontSize = 12.sp)
        // Header keys follow the order of the seven cells in each data row. The two lists must
        // stay aligned because TableRow places cells by position alone.
        TableRow(
            listOf("col_time", "col_wind", "col_gust", "col_dir", "col_wave", "col_sea", "col_cur").map { t[it] },
            SafeSailGray,
        )
        // Every point given is drawn; the table does not trim the list to 48 hours itself.
        points.forEach { p ->
            TableRow(
                listOf(
                    // "yyyy-MM-ddTHH:mm" shows as day of month and time, e.g. "14 13:00".
                    p.timeIso.drop(8).replace('T', ' '),
                    num(p.windKn, "%.0f", t),
                    num(p.gustKn, "%.0f", t),
                    p.windDirDeg?.let(MarineMath::cardinal) ?: t["na"],
                    num(p.waveHeightM, "%.1f", t),
                    num(p.seaTempC, "%.0f", t),
                    num(p.currentKn, "%.1f", t),
                ),
                SafeSailWhite,
            )
        }
    }
}

@Composable
private fun TableRow(cells: List<String>, colour: Color) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // The time column gets 1.8 of 7.8 total weight, about 23% of the width, and every other
        // column about 13%. Keeping one line per cell cuts off whatever does not fit.
        cells.forEachIndexed { i, text ->
            Text(
                text,
                modifier = Modifier.weight(if (i == 0) 1.8f else 1f),
                color = colour,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
            )
        }
    }
}
