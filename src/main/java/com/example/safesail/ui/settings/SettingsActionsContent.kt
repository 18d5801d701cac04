/*
 * Renders the device ID editor for settings: a text field bound to the caller's tempDeviceId
 * state, then two rows of buttons. Typed edits stay only in tempDeviceId until Save writes them to
 * prefs.communityDeviceId. Generate and Clear update both the field and prefs at once. Copy reads
 * prefs rather than the field, so unsaved typing is not copied.
 */
package com.example.safesail.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.safesail.data.prefs.AppPreferences
import com.example.safesail.i18n.AppStrings
import java.util.Locale
import java.util.UUID

@Composable
internal fun SettingsActionsContent(
    tempDeviceId: MutableState<String>,
    strings: AppStrings,
    prefs: AppPreferences,
    context: Context,
) {
    SettingsTextField(
        tempDeviceId.value,
        { tempDeviceId.value = it },
        strings["device_id_placeholder"],
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Button(
            onClick = {
                val id = UUID.randomUUID().toString().lowercase(Locale.ROOT)
                tempDeviceId.value = id
                prefs.communityDeviceId = id
            },
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF2196F3),
            ),
        ) { ButtonLabel(strings.generate) }
        GreenButton(strings.save, Modifier.weight(1f)) {
            // Trimming drops stray leading or trailing spaces from the stored ID, while the field
            // keeps the untrimmed text.
            prefs.communityDeviceId = tempDeviceId.value.trim()
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        ClearButton(
            strings.copy,
            Modifier.weight(1f),
        ) {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("device_id", prefs.communityDeviceId))
        }
        ClearButton(
            strings.clear,
            Modifier.weight(1f),
        ) {
            // Both the field and prefs are cleared so they stay in agreement.
            tempDeviceId.value = ""
            prefs.communityDeviceId = ""
        }
    }
}
