/*
 * Shows a captain's log: it lists stored log entries, shows an entry count and GPS fix status, and
 * lets the user add an entry through a dialog. CaptainsLogScreen collects two flows, the DAO's
 * observeAll list and the location manager's state, so both recompose the screen as they change.
 * Location updates are started when the screen enters composition and stopped when it leaves.
 * Saving an entry launches a coroutine that builds a LogEntryEntity from the dialog input and the
 * current location, upserts it, then closes the dialog. The list picks up the new row through the
 * observed flow, and LogRow, Chip and MiniTag draw the pieces.
 */
package com.example.safesail.ui.log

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
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.SafeSailApplication
import com.example.safesail.data.db.LogEntryEntity
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.location.SafeSailLocationManager
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.theme.SafeSailCard
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailIconBg
import com.example.safesail.ui.theme.SafeSailWhite
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Until the DAO flow emits, entries is the empty initial list, so the empty-state card can flash
 * briefly before real rows appear.
 */
@Composable
fun CaptainsLogScreen(
    onBack: () -> Unit,
    onOpenEntry: (String) -> Unit
) {
    val t = LocalAppStrings.current
    val ctx = LocalContext.current

    val location = SafeSailLocationManager.get(ctx)
    // loc is a delegated State, so any lambda that reads it, including the save coroutine, sees
    // the value current at the moment it runs rather than when the dialog opened.
    val loc by location.state.collectAsState()

    val app = SafeSailApplication.instance
    val dao = app.database.logEntryDao()
    // Rows appear in whatever order observeAll emits; the screen does no sorting of its own.
    val entries by dao.observeAll().collectAsState(initial = emptyList())

    val scope = rememberCoroutineScope()
    // Two places set this flag: the toolbar plus button and the empty-state button. It is cleared
    // on dismiss or after a save finishes.
    var showAdd by remember { mutableStateOf(false) }

    // Start GPS while log screen is visible
    LaunchedEffect(Unit) { location.start() }
    // With a Unit key, onDispose runs only when the screen leaves composition, pairing each start
    // from the LaunchedEffect above with one stop.
    DisposableEffect(Unit) {
        onDispose { location.stop() }
    }

    ScreenScaffold(
        title = t.captainsLog,
        onBack = onBack,
        actions = {
            IconButton(onClick = { showAdd = true }) {
                Icon(Icons.Filled.Add, contentDescription = t.add, tint = SafeSailWhite)
            }
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding() // avoids gesture/nav bar overlap
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = t.captainsLog,
                    color = SafeSailWhite,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = t.get("log_subtitle"),
                    color = SafeSailGray,
                    fontSize = 13.sp
                )

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Both chips take weight 1f, so they split the row width equally whatever
                    // their text length.
                    Chip(title = t.get("entries"), value = "${entries.size}", modifier = Modifier.weight(1f))
                    // Only the fix flag is shown here; an em dash stands in until a fix exists,
                    // and no coordinates are displayed.
                    Chip(title = "GPS", value = if (loc.hasFix) t.get("ok_status") else "—", modifier = Modifier.weight(1f))
                }
            }

            // The empty-state card and the list are mutually exclusive. The button here does the
            // same as the toolbar plus.
            if (entries.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(SafeSailCard)
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.MenuBook,
                        contentDescription = null,
                        tint = SafeSailWhite.copy(alpha = 0.85f)
                    )
                    Text(t.get("no_entries"), color = SafeSailWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(t.get("tap_plus_entry"), color = SafeSailGray, fontSize = 13.sp)
                    Button(
                        onClick = { showAdd = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF4CAF50),
                            contentColor = Color.Black
                        )
                    ) {
                        Text(t.get("add_entry"), fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys must be unique within a LazyColumn. Entries created on this screen get
                    // a random UUID, and keys keep row identity stable as the flow re-emits.
                    items(entries, key = { it.id }) { e ->
                        LogRow(
                            entry = e,
                            onClick = { onOpenEntry(e.id) }
                        )
                    }
                }
            }
        }
    }

    if (showAdd) {
        // The arguments are positional: fix flag, latitude, longitude, speed, course, then the
        // dismiss callback and the save callback with title, notes and the two include flags.
        AddLogEntryDialog(
            loc.hasFix,
            loc.latitude,
            loc.longitude,
            loc.speedKnots,
            loc.courseDegrees,
            { showAdd = false },
            { title, notes, includePosition, includeSogCog ->
                scope.launch {
                    val now = System.currentTimeMillis()
                    // hasPosition is true only if the user asked for it and a fix exists. When
                    // latitude or longitude is null, 0.0 is stored, so readers must check
                    // hasPosition before trusting lat and lon. For example, includePosition true
                    // with no fix gives hasPosition false and lat 0.0. The SOG/COG pair follows
                    // the same rule.
                    val entity = LogEntryEntity(
                        id = UUID.randomUUID().toString(),
                        createdAtMillis = now,
                        title = title.trim(),
                        notes = notes.trim(),
                        hasPosition = includePosition && loc.hasFix,
                        lat = loc.latitude ?: 0.0,
                        lon = loc.longitude ?: 0.0,
                        hasSogCog = includeSogCog && loc.hasFix,
                        sogKn = loc.speedKnots,
                        cogDeg = loc.courseDegrees
                    )
                    // The dialog is closed only after the write returns, and the new row reaches
                    // the list through observeAll rather than by any local list update.
                    dao.upsert(entity)
                    showAdd = false
                }
            }
        )
    }
}

/**
 * Chip is a small centred label over a monospace value, so digit counts keep a steady width as
 * they change.
 */
@Composable
private fun Chip(
    title: String,
    value: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(SafeSailIconBg)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(title, color = SafeSailGray, fontSize = 11.sp)
        Text(value, color = SafeSailWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}

@Composable
fun LogRow(
    entry: LogEntryEntity,
    onClick: () -> Unit
) {
    val t = LocalAppStrings.current
    // The date and time use the default locale, with a medium date and a short time. A formatter
    // is created on each recomposition of the row.
    val dateText = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(entry.createdAtMillis))

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SafeSailCard)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // A blank or whitespace-only title falls back to the localized untitled string.
            val title = entry.title.ifBlank { t.untitled }
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = SafeSailWhite,
                fontWeight = FontWeight.Bold
            )
            Text(dateText, color = SafeSailGray, fontSize = 12.sp)
        }

        // Notes are shown only when non-blank and are cut to two lines, so long notes never grow
        // the row past that.
        if (entry.notes.isNotBlank()) {
            Text(
                text = entry.notes,
                color = SafeSailGray,
                fontSize = 13.sp,
                maxLines = 2
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            if (entry.hasPosition) {
                // String.format uses the default locale, so the decimal separator may be a comma.
                // With four decimals, for example, 54.32101 shows as 54.3210.
                MiniTag(text = String.format("📍 %.4f, %.4f", entry.lat, entry.lon))
            }
            if (entry.hasSogCog) {
                // One decimal is kept, so 6.27 knots shows as 6.3 kn.
                MiniTag(text = String.format("SOG %.1f kn", entry.sogKn))
                // A negative course is treated as no course and its tag is dropped. With no
                // decimals, 359.6 rounds to 360°.
                if (entry.cogDeg >= 0.0) {
                    MiniTag(text = String.format("COG %.0f°", entry.cogDeg))
                }
            }
        }
    }
}

/**
 * MiniTag is a compact pill with a translucent white background, used for the position and SOG/COG
 * tags.
 */
@Composable
private fun MiniTag(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.10f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = SafeSailWhite.copy(alpha = 0.9f),
        fontSize = 11.sp
    )
}
