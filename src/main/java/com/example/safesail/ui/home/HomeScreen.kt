/*
 * Builds the app's main launcher screen. It stacks four things in one full-screen column: a header
 * row, a pinned map-navigation card, a scrollable list of menu cards, and a full-width emergency
 * button. The screen holds no state of its own apart from the list's scroll position. Every tap
 * goes straight to one of the callback lambdas passed in, and the caller decides what each one
 * opens. All visible text except the app name comes from the localized strings object, so the
 * cards' titles and subtitles follow the active language.
 */
package com.example.safesail.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.safesail.R
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.ui.components.MenuCard
import com.example.safesail.ui.theme.SafeSailBlack
import com.example.safesail.ui.theme.SafeSailEmergency
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailIconBg
import com.example.safesail.ui.theme.SafeSailWhite

/**
 * Hlavní obrazovka s dlaždicovým rozcestníkem.
 */
@Composable
fun HomeScreen(
    onOpenAbout: () -> Unit,
    onOpenMapNavigate: () -> Unit,
    onOpenNavigation: () -> Unit,
    onOpenTrackHistory: () -> Unit,
    onOpenAnchorAlarm: () -> Unit,
    onOpenCaptainsLog: () -> Unit,
    onOpenWindWaves: () -> Unit,
    onOpenBoatDocuments: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenEmergency: () -> Unit,
    onOpenRegatta: () -> Unit,
) {
    // Reading the composition local's current value here ties this composable to it, so providing
    // a different strings object recomposes the whole screen with the new texts.
    val t = LocalAppStrings.current
    // Modifier order matters: the black background is applied before the system-bar insets, so it
    // also fills the area behind the status and navigation bars. The content is then inset from
    // those bars, plus 14dp on each side and 8dp at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SafeSailBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp)
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Horní lišta.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Ikona plachetnice.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(SafeSailIconBg),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description because it is decorative; the app name next
                // to it carries the meaning for accessibility.
                Icon(
                    imageVector = Icons.Filled.Sailing,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = SafeSailWhite,
                )
            }

            // Název + podtitulek uprostřed.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The app name is a fixed literal rather than a localized string, so it reads the
                // same in every language.
                Text(
                    "SafeSail",
                    color = SafeSailWhite,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // Limiting the tagline to one line with an ellipsis keeps the header's height
                // fixed when a translation is longer than the available width between the two 40dp
                // side elements.
                Text(
                    t.homeTagline,
                    color = SafeSailGray,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Logo vpravo – odkaz na O aplikaci.
            Image(
                painter = painterResource(id = R.drawable.aristarch_logo),
                contentDescription = t.about,
                modifier = Modifier
                    .width(40.dp)
                    .height(40.dp)
                    .clickable(onClick = onOpenAbout),
                contentScale = ContentScale.Fit,
            )
        }

        // "Navigovat z mapy" – hned po hlavičce, před Navigation.
        MenuCard(
            title = t.mapNavigate,
            subtitle = t.mapNavigateSub,
            icon = Icons.Filled.Map,
            onClick = onOpenMapNavigate,
        )

        // This spacer gives the gap between the pinned card and the list below; inside the list,
        // gaps come from spacedBy instead.
        Spacer(modifier = Modifier.height(8.dp))

        // Střední část – vyplní zbylé místo, scrollovatelná při malých displejích.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The enclosing column's weight(1f) gives it only the height left between the pinned
            // card and the emergency button. Because its height is bounded, verticalScroll scrolls
            // just these cards on short displays while the emergency button stays on screen.
            MenuCard(
                title = t.navigation,
                subtitle = t.navigationSub,
                icon = Icons.Filled.Navigation,
                onClick = onOpenNavigation,
            )
            MenuCard(
                title = t.trackHistory,
                subtitle = t.trackHistorySub,
                icon = Icons.Filled.History,
                onClick = onOpenTrackHistory,
            )
            // The cards are shown in a different order than the callbacks appear in HomeScreen's
            // parameter list, so when adding or moving a card, pair the strings, icon and callback
            // by name, not by position.
            MenuCard(
                title = t.regatta,
                subtitle = t.regattaSub,
                icon = Icons.Filled.EmojiEvents,
                onClick = onOpenRegatta,
            )
            MenuCard(
                title = t.anchorAlarm,
                subtitle = t.anchorAlarmSub,
                icon = Icons.Filled.NotificationsActive,
                onClick = onOpenAnchorAlarm,
            )
            MenuCard(
                title = t.captainsLog,
                subtitle = t.captainsLogSub,
                icon = Icons.AutoMirrored.Filled.MenuBook,
                onClick = onOpenCaptainsLog,
            )
            MenuCard(
                title = t.windWaves,
                subtitle = t.windWavesSub,
                icon = Icons.Filled.Air,
                onClick = onOpenWindWaves,
            )
            MenuCard(
                title = t.boatDocuments,
                subtitle = t.boatDocumentsSub,
                icon = Icons.Filled.Description,
                onClick = onOpenBoatDocuments,
            )
            // The settings subtitle uses the settingsMenuSub key, which breaks the pattern of the
            // other cards' subtitle keys.
            MenuCard(
                title = t.settings,
                subtitle = t.settingsMenuSub,
                icon = Icons.Filled.Settings,
                onClick = onOpenSettings,
            )
            // spacedBy also puts its 8dp before this spacer, so the last card ends 8 + 4 = 12dp
            // above the end of the scrolled content.
            Spacer(modifier = Modifier.height(4.dp))
        }

        // Spodní nouzové tlačítko (ne menu karta, plná šířka).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(SafeSailEmergency)
                .clickable(onClick = onOpenEmergency)
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // In the enclosing box, clickable comes after clip and background, so the ripple stays
            // inside the rounded red shape. The 14dp vertical padding comes after clickable and
            // lies inside the tap area, while the 8dp top padding comes first and lies outside it.
            Text(
                t.emergency,
                color = SafeSailWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
