/*
 * Shows one captain's log entry, loaded by id from the app database, with a delete action in the
 * top bar. The loaded entry is kept in remembered state that starts as null, so a loading text
 * shows until the lookup in LaunchedEffect assigns it. Once loaded, the body shows the title, the
 * timestamp and cards for position, speed and course, and notes. Delete runs in the composition's
 * coroutine scope and calls onBack only after the delete call returns.
 */
package com.example.safesail.ui.log

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.safesail.SafeSailApplication
import com.example.safesail.data.db.LogEntryEntity
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.theme.SafeSailCard
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.launch

@Composable
fun CaptainsLogDetailScreen(entryId: String, onBack: () -> Unit) {
    val t = LocalAppStrings.current
    // Null means the lookup has not assigned a value yet, and the body shows the loading text
    // while it is null.
    var entry by remember { mutableStateOf<LogEntryEntity?>(null) }
    val scope = rememberCoroutineScope()
    val dao = SafeSailApplication.instance.database.logEntryDao()

    // Keyed on entryId, so a different id reruns the lookup. The effect is cancelled when the
    // screen leaves composition.
    LaunchedEffect(entryId) {
        entry = dao.getById(entryId)
    }

    ScreenScaffold(
        title = t["log_entry"],
        onBack = onBack,
        actions = {
            IconButton(onClick = {
                scope.launch {
                    // If the entry has not loaded yet, nothing is deleted, but onBack still runs.
                    entry?.let { dao.delete(it) }
                    onBack()
                }
            }) {
                Icon(Icons.Default.Delete, contentDescription = t["delete"])
            }
        },
    ) {
        // Copied into a local val so the null check smart-casts; a delegated var property cannot
        // be smart-cast.
        val e = entry
        if (e == null) {
            Text(t.loading, modifier = Modifier.padding(24.dp), color = SafeSailGray)
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A title that is empty or only whitespace falls back to the localized untitled
                // text.
                Text(
                    text = e.title.ifBlank { t.untitled },
                    color = SafeSailWhite,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                // createdAtMillis is treated as epoch milliseconds. It is formatted as a FULL date
                // with a MEDIUM time in the default locale and time zone.
                Text(
                    text = DateFormat
                        .getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM)
                        .format(Date(e.createdAtMillis)),
                    color = SafeSailGray,
                    fontSize = 13.sp,
                )
                DetailCard(t["position"]) {
                    Text(formatPosition(e.lat, e.lon), color = SafeSailWhite, fontSize = 20.sp)
                }
                DetailCard(t["sog_cog"]) {
                    // Speed keeps one decimal and course none, so 5.46 and 271.6 render as "SOG
                    // 5.5 kn · COG 272° T". String.format uses the default locale, so the decimal
                    // separator may be a comma.
                    Text(
                        text = "SOG ${"%.1f".format(e.sogKn)} kn  ·  COG ${"%.0f".format(e.cogDeg)}° T",
                        color = SafeSailWhite,
                        fontSize = 18.sp,
                    )
                }
                DetailCard(t["notes"]) {
                    Text(
                        text = e.notes,
                        color = SafeSailWhite,
                        fontSize = 16.sp,
                    )
                }
            }
        }
    }
}

/**
 * Rounded card background with a small gray heading above the caller's content, spaced 8dp apart.
 */
@Composable
private fun DetailCard(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SafeSailCard)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = SafeSailGray, fontSize = 12.sp)
        content()
    }
}
