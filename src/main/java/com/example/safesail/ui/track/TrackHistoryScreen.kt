/*
 * Shows saved tracks as a live list: the DAO's observeAll flow is collected into Compose state, so
 * the list redraws whenever the stored tracks change, including right after a delete. Tapping a
 * row passes only the track id to the caller. The bin launches the DAO delete in a coroutine scope
 * tied to this screen, which is cancelled when the screen leaves composition. Each row shows the
 * name, a localized date and time, and distance and duration formatted in the US locale.
 */
package com.example.safesail.ui.track

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.SafeSailApplication
import com.example.safesail.data.db.TrackEntity
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.theme.SafeSailCard
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Saved tracks, newest first; a row opens its map, the bin deletes it. */
@Composable
fun TrackHistoryScreen(onBack: () -> Unit, onOpenTrack: (String) -> Unit) {
    val t = LocalAppStrings.current
    val dao = SafeSailApplication.instance.database.trackDao()
    // Starting from an empty list means the empty-state text appears until the flow's first
    // emission, even when tracks exist.
    val tracks by dao.observeAll().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()

    ScreenScaffold(title = t.trackHistory, onBack = onBack) {
        if (tracks.isEmpty()) {
            Text(t["no_saved_tracks"], modifier = Modifier.padding(24.dp), color = SafeSailGray)
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying rows by id keeps each row tied to its own track when another one is
                // deleted and the list shifts.
                items(tracks, key = { it.id }) { track ->
                    TrackRow(
                        track = track,
                        onClick = { onOpenTrack(track.id) },
                        onDelete = { scope.launch { dao.delete(track) } },
                    )
                }
            }
        }
    }
}

@Composable
private fun TrackRow(track: TrackEntity, onClick: () -> Unit, onDelete: () -> Unit) {
    val t = LocalAppStrings.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SafeSailCard)
            .clickable(onClick = onClick)
            .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(track.name, color = SafeSailWhite, fontWeight = FontWeight.Bold)
            Text(
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(track.dateMillis)),
                color = SafeSailGray,
                fontSize = 12.sp,
            )
            Text(
                String.format(Locale.US, "%.2f NM · %s", track.distanceNm, durationText(track.durationSec)),
                color = SafeSailWhite,
                fontSize = 13.sp,
            )
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Filled.Delete, contentDescription = t.delete, tint = SafeSailGray)
        }
    }
}

/** For example, 3725 s gives "1h 02m" and 125 s gives "2m 05s". */
private fun durationText(seconds: Double): String {
    // toInt drops the fraction, e.g. 59.9 s becomes 59 s and gives "0m 59s".
    val sec = seconds.toInt()
    val h = sec / 3600
    val m = (sec % 3600) / 60
    // With an hour or more the seconds are dropped; minutes stay below 60 because they come from
    // the remainder after whole hours.
    return if (h > 0) String.format(Locale.US, "%dh %02dm", h, m) else String.format(Locale.US, "%dm %02ds", m, sec % 60)
}
