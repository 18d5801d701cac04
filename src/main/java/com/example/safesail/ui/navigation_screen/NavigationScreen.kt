/*
 * Compose screen that shows live position data from the shared SafeSailLocationManager. On first
 * composition it starts location updates if permission is already held, or asks for fine and
 * coarse location and starts them once either is granted. It stops updates when the screen leaves
 * composition. The manager's state flow is rendered as a fix status dot, latitude and longitude,
 * speed, course and heading, and an accuracy line. CoordBlock and DataBlock are label-over-value
 * layouts used only by NavigationScreen.
 */
package com.example.safesail.ui.navigation_screen

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color as ComposeColor
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.location.SafeSailLocationManager
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite
import com.example.safesail.util.GeoMath

@Composable
fun NavigationScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val t = LocalAppStrings.current
    val manager = SafeSailLocationManager.get(context)
    // collectAsState recomposes the whole screen on every new emission from the manager's state.
    val nav by manager.state.collectAsState()

    // The result is checked with any, so granting only coarse location still starts updates, which
    // may leave accuracy above the 5 m threshold used below.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result.values.any { it }
        if (granted) manager.start()
    }

    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recomposition. If the user denies both permissions, nothing starts and the fields show the
    // state's initial values.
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

    // Pairs with the start calls above. stop runs when the screen is disposed, whether or not
    // start was ever reached.
    DisposableEffect(Unit) {
        onDispose { manager.stop() }
    }

    // Status text and dot color: good fix at 5 m accuracy or better
    val status = when {
        // hasFix is checked first, so an old accuracy value cannot turn the dot green without a
        // fix. With a fix, accuracy 5.0 m shows gps_fix in green and 5.1 m shows gps_weak in
        // yellow.
        !nav.hasFix -> t.get("no_gps") to ComposeColor.Red
        nav.accuracyMeters <= 5.0 -> t.get("gps_fix") to ComposeColor(0xFF4CAF50)
        else -> t.get("gps_weak") to ComposeColor.Yellow
    }

    // A null coordinate shows "--". The second argument to formatCoord is true for latitude and
    // false for longitude.
    val latText = nav.latitude?.let { GeoMath.formatCoord(it, true) } ?: "--"
    val lonText = nav.longitude?.let { GeoMath.formatCoord(it, false) } ?: "--"

    ScreenScaffold(title = t.navigation, onBack = onBack) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(status.second),
                )
                Text(
                    text = status.first,
                    color = SafeSailWhite,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // The three spacers have equal weight, so they split the leftover height evenly. This
            // places the coordinates and data row in the middle band and pushes the accuracy text
            // to the bottom.
            Spacer(Modifier.weight(1f))

            Column(
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CoordBlock("LAT", latText)
                CoordBlock("LON", lonText)
            }

            Spacer(Modifier.weight(1f))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // String.format uses the default locale, so the decimal separator can be a comma.
                // For example, 3.14 knots renders as "3.1 kn", and a course of 359.6 rounds to
                // "360°".
                DataBlock("SOG", "%.1f kn".format(nav.speedKnots))
                DataBlock("COG", "%.0f°".format(nav.courseDegrees))
                DataBlock("HDG", "%.0f°".format(nav.headingDegrees))
            }

            Spacer(Modifier.weight(1f))

            Column(
                modifier = Modifier.padding(bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // toInt truncates toward zero, so 4.9 m of accuracy is passed as 4.
                Text(
                    text = t.f("accuracy", nav.accuracyMeters.toInt()),
                    color = SafeSailGray,
                    fontSize = 13.sp,
                )
                // A null or blank error string adds no Text at all, so the column keeps its
                // spacing.
                nav.locationError?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        color = ComposeColor.Red,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 20.dp),
                    )
                }
            }
        }
    }
}

/**
 * Fills the width and keeps the value to one monospace line, with an ellipsis if a formatted
 * coordinate is too long for the screen.
 */
@Composable
private fun CoordBlock(label: String, value: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = SafeSailGray, fontSize = 12.sp)
        Text(
            text = value,
            color = SafeSailWhite,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            fontSize = 32.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Sized to its content, so the parent's SpaceEvenly arrangement spreads the three blocks. The 4 dp
 * padding keeps neighbouring values from touching.
 */
@Composable
private fun DataBlock(label: String, value: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(horizontal = 4.dp),
    ) {
        Text(label, color = SafeSailGray, fontSize = 12.sp)
        Text(
            value,
            color = SafeSailWhite,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
