/*
 * Hosts the new log entry form in a full-screen Dialog and owns the form's state. The four holders
 * are remembered here with an empty title and notes and both switches on, and they are handed to
 * AddLogEntryContent along with the latest fix values.
 */
package com.example.safesail.ui.log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.ui.components.ScreenScaffold

/** Full-screen dialog for a new log entry; the form itself is [AddLogEntryContent]. */
@Composable
fun AddLogEntryDialog(
    hasFix: Boolean,
    lat: Double?,
    lon: Double?,
    sog: Double,
    cog: Double,
    onDismiss: () -> Unit,
    onSave: (title: String, notes: String, includePosition: Boolean, includeSogCog: Boolean) -> Unit,
) {
    val t = LocalAppStrings.current
    val title = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    // Both include switches start on, so a plain Save asks for position and SOG and COG.
    val includePosition = remember { mutableStateOf(true) }
    val includeSogCog = remember { mutableStateOf(true) }
    // usePlatformDefaultWidth = false lets the dialog span the whole screen width, and
    // decorFitsSystemWindows = false lets it draw under the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        ScreenScaffold(title = t["new_log_entry"], onDismiss = onDismiss) {
            // A fresh AddLogEntryContent is built on each recomposition, so its fixed lat, lon,
            // sog and cog are always the values most recently passed in.
            AddLogEntryContent(
                t, title, notes, hasFix, lat, lon, sog, cog, includePosition, includeSogCog, onDismiss, onSave,
            ).invoke(this)
        }
    }
}
