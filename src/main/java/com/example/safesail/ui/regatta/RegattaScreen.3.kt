package com.example.safesail.ui.regatta

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.data.prefs.AppPreferences
import com.example.safesail.data.race.RaceMark
import com.example.safesail.data.race.RaceService
import com.example.safesail.data.race.RaceStanding
import com.example.safesail.i18n.AppLanguage
import com.example.safesail.i18n.AppStrings
import com.example.safesail.ui.theme.safeSailGray
import com.example.safesail.ui.theme.safeSailWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Compact HUD tile: small label above a bold single-line value. */
@Composable
private fun HudChip(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1A1A1A))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = safeSailGray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(
            value,
            color = safeSailWhite,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

private fun resolveNextMark(
    marks: List<RaceMark>,
    me: RaceStanding?,
): RaceMark? {
    if (marks.isEmpty()) return null
    if (me?.finished == true) return null
    // A server-given next sequence wins only if a mark with that seq exists. Otherwise the count
    // of passed marks indexes the seq-sorted list.
    me?.nextMarkSeq?.let { seq ->
        marks.firstOrNull { it.seq == seq }?.let { return it }
    }
    val ordered = marks.sortedBy { it.seq }
    // Clamped to size so that once every mark is passed, getOrNull returns null instead of
    // throwing.
    val passed = (me?.marksPassed ?: 0).coerceIn(0, ordered.size)
    return ordered.getOrNull(passed)
}

private fun turnHint(relativeBearing: Double): String {
    // Kotlin's % keeps the dividend's sign, so inputs in [-180, 540) map into [-180, 180). For
    // example, 270 becomes 450 % 360 - 180 = -90, which gives ←.
    val r = ((relativeBearing + 180.0) % 360.0) - 180.0
    return when {
        kotlin.math.abs(r) < 12 -> "↑"
        // Where ranges share an endpoint, the earlier branch wins, so exactly 45 gives ↗ and
        // exactly 135 gives →.
        r in 12.0..45.0 -> "↗"
        r in 45.0..135.0 -> "→"
        r > 135.0 -> "↘"
        r in -45.0..-12.0 -> "↖"
        r in -135.0..-45.0 -> "←"
        else -> "↙"
    }
}

private fun formatDistance(meters: Double?): String {
    if (meters == null || !meters.isFinite()) return "—"
    return when {
        // 1852 m is one nautical mile, so 2000 m shows "1.08 NM". String.format uses the default
        // locale, so the decimal separator may be a comma.
        meters >= 1852.0 -> String.format("%.2f NM", meters / 1852.0)
        meters >= 1000.0 -> String.format("%.2f km", meters / 1000.0)
        else -> "${meters.roundToInt()} m"
    }
}

private fun performJoin(
    context: Context,
    codeRaw: String,
    tccText: String,
    prefs: AppPreferences,
    raceService: RaceService,
    scope: kotlinx.coroutines.CoroutineScope,
    onBusy: (Boolean) -> Unit,
    onResult: (
        ok: Boolean,
        raceName: String?,
        status: String?,
        marks: List<RaceMark>,
        standings: List<RaceStanding>,
        message: String,
    ) -> Unit,
) {
    val t = try {
        AppStrings.of(AppLanguage.fromCode(prefs.appLanguageCode))
    } catch (_: Exception) {
        AppStrings.of(AppLanguage.ENGLISH)
    }
    val code = codeRaw.trim().uppercase()
    // Unparsable text gives 1.0, and out-of-range values are clamped, so "3" becomes 2.5.
    val tccVal = tccText.toDoubleOrNull()?.coerceIn(0.5, 2.5) ?: 1.0
    onBusy(true)
    scope.launch {
        runCatching {
            prefs.setRaceTcc(tccVal.toFloat())
            val did = prefs.ensureDeviceId()
            val name = prefs.getCommunityVesselName()
            val join = raceService.join(code, did, name, tccVal)
            // The race code is saved only after the join call returns without throwing.
            prefs.setActiveRaceCode(code)
            val live = raceService.live(code)
            onResult(
                true,
                join.race.name,
                join.race.status,
                join.marks,
                live.standings,
                t.get("regatta_joined") + ": " + join.race.name,
            )
        }.onFailure { e ->
            // Server errors may come as "code|message"
            val msg = e.message.orEmpty()
            // "not_approved|Boat pending" splits into head "not_approved" and body "Boat pending".
            // Without a '|', head is empty and body is the whole message.
            val head = msg.substringBefore('|', "")
            val body = msg.substringAfter('|', msg)
            val human = when {
                head == "need_vessel_name" || body.contains("need_vessel", ignoreCase = true) ->
                    t.get("regatta_need_vessel")
                head == "not_approved" || body.contains("not approved", ignoreCase = true) ->
                    t.get("regatta_not_approved")
                else -> t.get("regatta_join_failed") + if (body.isNotBlank()) ": $body" else ""
            }
            onResult(false, null, null, emptyList(), emptyList(), human)
        }
        // Runs after both the success and the failure path, so the busy state is cleared either
        // way.
        onBusy(false)
    }
}
