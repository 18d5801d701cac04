/*
 * Shows a safety screen that can switch into a full-screen emergency view with live coordinates,
 * battery level and call and share actions. SafetyScreen owns all the state: it collects location
 * updates from SafeSailLocationManager, starts them once permission is held, and stops them when
 * the screen leaves composition. A single emergencyMode flag picks which content AnimatedContent
 * shows. Entering emergency mode needs a non-blank emergency phone in preferences; otherwise a
 * dialog appears. NormalSafetyContent and EmergencyModeContent hold no state and only render
 * values and fire callbacks passed down from SafetyScreen.
 */
package com.example.safesail.ui.safety

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.SafeSailApplication
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.location.SafeSailLocationManager
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.theme.SafeSailEmergency
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite
import androidx.compose.ui.platform.LocalContext
import kotlin.math.roundToInt

@Composable
fun SafetyScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val t = LocalAppStrings.current
    val locationManager = SafeSailLocationManager.get(context)
    val state by locationManager.state.collectAsState()
    val prefs = SafeSailApplication.instance.preferences
    var emergencyMode by remember { mutableStateOf(false) }
    var showNoPhoneAlert by remember { mutableStateOf(false) }

    // The callback starts location updates if any one of the requested permissions was granted, so
    // granting only coarse location still starts them.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted -> if (granted.values.any { it }) locationManager.start() }

    // Keyed on Unit, so this runs once when the screen enters composition. With permission already
    // held it starts updates at once; otherwise the start waits for the launcher callback above.
    LaunchedEffect(Unit) {
        if (locationManager.hasPermission()) locationManager.start() else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    // Pairs with the start calls above, so updates stop whenever the screen leaves composition.
    DisposableEffect(Unit) { onDispose { locationManager.stop() } }
    // Battery level read once from the sticky battery broadcast; -1 when unavailable
    val batteryPct = remember {
        // Passing a null receiver registers nothing and only returns the last sticky battery
        // intent, or null if there is none.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Integer division truncates, e.g. level 45 and scale 50 give 45 * 100 / 50 = 90; a
        // missing extra or a zero scale gives -1.
        if (level >= 0 && scale > 0) level * 100 / scale else -1
    }

    ScreenScaffold(
        title = t["safety"], onBack = onBack,
        trailingAction = {
            if (emergencyMode) {
                // This top-bar button appears only in emergency mode and has the same effect as
                // the in-content exit button.
                TextButton(onClick = { emergencyMode = false }) {
                    Text(text = t["exit_emergency"], color = Color.Red)
                }
            }
        },
    ) {
        // The lambda uses its own active parameter rather than emergencyMode, so outgoing content
        // keeps its own layout during the transition. Entry is allowed only with a non-blank
        // emergency phone; a blank one raises the no-phone dialog. Accuracy is rounded to whole
        // meters, e.g. 7.6 becomes 8.
        AnimatedContent(targetState = emergencyMode, label = "emergency") { active ->
            if (!active) { NormalSafetyContent(onEnter = { if (prefs.emergencyPhone.isNotBlank()) emergencyMode = true else showNoPhoneAlert = true }) } else { EmergencyModeContent(latText = state.latitude?.coordinateText ?: "—", lonText = state.longitude?.coordinateText ?: "—", accuracy = state.accuracyMeters.roundToInt(), batteryPct = batteryPct, phone = prefs.emergencyPhone, onCall = { SafeSailUtilities.call(context, prefs.emergencyPhone) }, onShare = { SafeSailUtilities.shareText(
                                context,
                                buildString {
                                    // The share text is built when Share is tapped, so it holds
                                    // the latest coordinates, with a dash for any that are still
                                    // null.
                                    appendLine(t.emergency)
                                    appendLine("LAT: ${state.latitude?.coordinateText ?: "—"}")
                                    appendLine("LON: ${state.longitude?.coordinateText ?: "—"}")
                                },
                            )
                        }, onExit = { emergencyMode = false }) }
        }
    }

    // Dismissing the dialog and tapping OK both only clear the flag; the user stays on this screen
    // in normal mode.
    if (showNoPhoneAlert) { AlertDialog(onDismissRequest = { showNoPhoneAlert = false }, title = { Text(t["phone_not_set"]) }, text = { Text(t["go_settings_phone"]) }, confirmButton = { TextButton(onClick = { showNoPhoneAlert = false }) { Text(t["ok"]) } }) }
}

@Composable
private fun NormalSafetyContent(onEnter: () -> Unit) {
    val t = LocalAppStrings.current
    // The three weight(1f) spacers split the leftover height into equal thirds: above the icon,
    // between the description and the button, and below the button.
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(20.dp)) { Spacer(Modifier.weight(1f)); Icon(Icons.Filled.Shield, null, Modifier.size(64.dp), tint = SafeSailWhite); Text(t["safety_emergency"], color = SafeSailWhite, fontSize = 26.sp, fontWeight = FontWeight.Bold); Text(t["emergency_mode_desc"], color = SafeSailGray, textAlign = TextAlign.Center, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 30.dp)); Spacer(Modifier.weight(1f)); Button(onClick = onEnter, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = SafeSailEmergency), shape = RoundedCornerShape(18.dp)) { Text(t["enter_emergency"], fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp)) }; Spacer(Modifier.weight(1f)) }
}

/**
 * Takes preformatted strings and callbacks, so it depends on no location or preference state of
 * its own.
 */
@Composable
private fun EmergencyModeContent(latText: String, lonText: String, accuracy: Int, batteryPct: Int, phone: String, onCall: () -> Unit, onShare: () -> Unit, onExit: () -> Unit) {
    val t = LocalAppStrings.current
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 30.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(28.dp)) {
        Text(t.emergency, color = Color.Red, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) { BigCoord("LAT", latText); BigCoord("LON", lonText) }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The accuracy value is already a rounded Int, and t.f inserts it into the localized
            // template.
            Text(t.f("accuracy", accuracy), color = SafeSailGray, fontSize = 13.sp)
            // Any negative value, which is the -1 sentinel from SafetyScreen, shows the
            // unknown-battery text instead of a percentage.
            Text(if (batteryPct >= 0) t.f("battery", batteryPct) else t["battery_unknown"], color = SafeSailGray, fontSize = 13.sp)
            // A blank phone shows the localized not-set text instead of an empty value.
            Text(t.f("emergency_phone_label", phone.ifBlank { t.notSet }), color = SafeSailGray, fontSize = 13.sp)
        }
        // This weighted spacer takes all free height, pushing the action buttons and exit link to
        // the bottom.
        Spacer(Modifier.weight(1f))
        // Both buttons use weight(1f), so they split the row width equally. Top alignment keeps
        // their tops level if one label wraps taller.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { Button(onClick = onCall, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = SafeSailEmergency), shape = RoundedCornerShape(18.dp)) { Text(t["call"], fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp)) }; Button(onClick = onShare, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = SafeSailWhite, contentColor = Color.Black), shape = RoundedCornerShape(18.dp)) { Text(t["share"], fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp)) } }
        TextButton(onClick = onExit) { Text(t["exit_emergency"], color = Color.Red, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.size(20.dp))
    }
}

@Composable
private fun BigCoord(title: String, value: String) {
    // Monospace keeps every digit the same width, so the numbers hold their positions as they
    // update. maxLines = 1 keeps the 40sp value on one line even when it is wider than the screen.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) { Text(title, color = SafeSailGray, fontSize = 12.sp); Text(value, color = SafeSailWhite, fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, maxLines = 1) }
}
