/*
 * Builds the settings screen as one scrolling column under the shared scaffold, with a title and
 * subtitle heading each section. Drafts for phone, vessel name and device id are seeded from the
 * application's preferences object and kept in remembered state. The vessel row is laid out here.
 * The language and phone sections come from LanguageSection and SettingsPhoneRow, whose results
 * are invoked in place. The device id row comes from SettingsActionsContent, which receives the
 * draft, the strings, the preferences and the context.
 */
package com.example.safesail.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.SafeSailApplication
import com.example.safesail.i18n.LocalAppLanguage
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite

/**
 * Language, emergency phone, vessel name and device id. Text fields hold drafts; each row's buttons
 * store or clear the saved value. A language chip hands its code to [onLanguageChanged].
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onLanguageChanged: (String) -> Unit) {
    val t = LocalAppStrings.current
    val context = LocalContext.current
    val prefs = SafeSailApplication.instance.preferences
    // remember has no keys, so each draft reads the stored value only when the screen first
    // composes. Later changes to the preferences do not reach an open screen, and the drafts start
    // over from the stored values if the screen is recreated.
    val tempPhone = remember { mutableStateOf(prefs.emergencyPhone) }
    val tempVessel = remember { mutableStateOf(prefs.communityVesselName) }
    val tempDeviceId = remember { mutableStateOf(prefs.communityDeviceId) }

    ScreenScaffold(title = t.settings, onBack = onBack) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SectionTitle(t.language, t.languageSubtitle)
            LanguageSection(LocalAppLanguage.current, onLanguageChanged).invoke()

            SectionTitle(t.emergencyPhone, t.emergencyPhoneSub)
            SettingsPhoneRow(t, tempPhone, prefs).invoke()

            SectionTitle(t.vesselName, t.vesselNameSub)
            SettingsTextField(tempVessel.value, { tempVessel.value = it }, t["vessel_placeholder"])
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Only the stored value is trimmed; the draft keeps what was typed, spaces
                // included.
                GreenButton(t.save, Modifier.weight(1f)) { prefs.communityVesselName = tempVessel.value.trim() }
                // Clearing resets the draft too, so the field shows its placeholder instead of
                // text that is no longer saved.
                ClearButton(t.clear, Modifier.weight(1f)) {
                    tempVessel.value = ""
                    prefs.communityVesselName = ""
                }
            }

            SectionTitle(t.deviceId, t.deviceIdSub)
            SettingsActionsContent(tempDeviceId, t, prefs, context)
        }
    }
}

@Composable
private fun SectionTitle(title: String, subtitle: String) {
    // With the column's 10 dp spacing, this top padding leaves 20 dp above each section title but
    // only 10 dp between a title and its controls.
    Column(modifier = Modifier.padding(top = 10.dp)) {
        Text(title, color = SafeSailWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = SafeSailGray, fontSize = 12.sp)
    }
}
