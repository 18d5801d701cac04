/*
 * Starts the app's single activity and hosts every screen in one Compose navigation graph.
 * onCreate reads the saved language from the application's preferences and turns it into a string
 * table and a layout direction. It provides both through composition locals, so every screen below
 * reads the same language. SafeSailNavHost wires the screens together: each screen gets plain
 * callbacks that push a route or pop the back stack. Settings also gets onLanguageChanged, which
 * writes the new code to preferences and updates the activity's language state, so the whole tree
 * recomposes.
 */
package com.example.safesail

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.safesail.i18n.AppLanguage
import com.example.safesail.i18n.AppStrings
import com.example.safesail.i18n.LocalAppLanguage
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.ui.about.AboutScreen
import com.example.safesail.ui.anchor.AnchorAlarmScreen
import com.example.safesail.ui.documents.BoatDocumentsScreen
import com.example.safesail.ui.home.HomeScreen
import com.example.safesail.ui.log.CaptainsLogDetailScreen
import com.example.safesail.ui.log.CaptainsLogScreen
import com.example.safesail.ui.map.MapNavigateScreen
import com.example.safesail.ui.navigation.Routes
import com.example.safesail.ui.navigation_screen.NavigationScreen
import com.example.safesail.ui.regatta.RegattaScreen
import com.example.safesail.ui.safety.SafetyScreen
import com.example.safesail.ui.settings.SettingsScreen
import com.example.safesail.ui.splash.SplashScreen
import com.example.safesail.ui.theme.SafeSailTheme
import com.example.safesail.ui.track.TrackDetailScreen
import com.example.safesail.ui.track.TrackHistoryScreen
import com.example.safesail.ui.windwaves.WindWavesScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SafeSailApplication.onCreate sets instance before any activity is created, so the
        // preferences can be read here.
        val prefs = SafeSailApplication.instance.preferences
        setContent {
            // The saved language is read once here; a change in Settings saves it and sets it here,
            // so the whole app redraws in the new language.
            var language by remember { mutableStateOf(AppLanguage.fromCode(prefs.appLanguageCode)) }
            // The string table is rebuilt only when language changes, not on every recomposition.
            val strings = remember(language) { AppStrings.of(language) }
            // Screens read LocalAppLanguage and LocalAppStrings instead of taking them as
            // parameters. A right-to-left language also flips the layout direction, so rows and
            // auto-mirrored icons reverse across the whole app.
            CompositionLocalProvider(
                LocalAppLanguage provides language,
                LocalAppStrings provides strings,
                LocalLayoutDirection provides if (language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
            ) {
                SafeSailTheme {
                    // The code is saved before the state changes, so the stored value and the
                    // shown language agree and the next launch starts in the chosen language.
                    SafeSailNavHost(onLanguageChanged = { code ->
                        prefs.appLanguageCode = code
                        language = AppLanguage.fromCode(code)
                    })
                }
            }
        }
    }
}

@Composable
private fun SafeSailNavHost(onLanguageChanged: (String) -> Unit) {
    // The controller is remembered across recompositions, so a language change redraws the screens
    // without resetting the back stack.
    val nav = rememberNavController()
    // Shared by every screen's back action; it pops the current destination.
    val back: () -> Unit = { nav.popBackStack() }
    // Every launch starts at the splash route.
    NavHost(navController = nav, startDestination = Routes.SPLASH) {
        composable(Routes.SPLASH) {
            // Popping the splash inclusively leaves home at the bottom of the stack, so back from
            // home leaves the app instead of showing the splash again.
            SplashScreen(onFinished = {
                nav.navigate(Routes.HOME) { popUpTo(Routes.SPLASH) { inclusive = true } }
            })
        }
        composable(Routes.HOME) {
            // Home only pushes routes; each destination returns with the shared back callback.
            HomeScreen(
                onOpenAbout = { nav.navigate(Routes.ABOUT) },
                onOpenMapNavigate = { nav.navigate(Routes.MAP_NAVIGATE) },
                onOpenNavigation = { nav.navigate(Routes.NAVIGATION) },
                onOpenTrackHistory = { nav.navigate(Routes.TRACK_HISTORY) },
                onOpenAnchorAlarm = { nav.navigate(Routes.ANCHOR_ALARM) },
                onOpenCaptainsLog = { nav.navigate(Routes.CAPTAINS_LOG) },
                onOpenWindWaves = { nav.navigate(Routes.WIND_WAVES) },
                onOpenBoatDocuments = { nav.navigate(Routes.BOAT_DOCUMENTS) },
                onOpenSettings = { nav.navigate(Routes.SETTINGS) },
                onOpenEmergency = { nav.navigate(Routes.EMERGENCY) },
                onOpenRegatta = { nav.navigate(Routes.REGATTA) },
            )
        }
        composable(Routes.ABOUT) { AboutScreen(onBack = back) }
        composable(Routes.SETTINGS) { SettingsScreen(onBack = back, onLanguageChanged = onLanguageChanged) }
        composable(Routes.MAP_NAVIGATE) { MapNavigateScreen(onBack = back) }
        composable(Routes.NAVIGATION) { NavigationScreen(onBack = back) }
        composable(Routes.EMERGENCY) { SafetyScreen(onBack = back) }
        composable(Routes.ANCHOR_ALARM) { AnchorAlarmScreen(onBack = back) }
        composable(Routes.REGATTA) { RegattaScreen(onBack = back) }
        composable(Routes.WIND_WAVES) { WindWavesScreen(onBack = back) }
        composable(Routes.CAPTAINS_LOG) {
            // Routes.logDetail puts the tapped entry's id into a concrete route that matches
            // LOG_DETAIL.
            CaptainsLogScreen(onBack = back, onOpenEntry = { nav.navigate(Routes.logDetail(it)) })
        }
        composable(Routes.LOG_DETAIL) {
            // The id is read back from the route argument named entryId. If that argument is
            // absent, an empty string is passed instead of null.
            CaptainsLogDetailScreen(entryId = it.arguments?.getString("entryId").orEmpty(), onBack = back)
        }
        composable(Routes.BOAT_DOCUMENTS) { BoatDocumentsScreen(onBack = back) }
        composable(Routes.TRACK_HISTORY) {
            // Works like the log: the selected track's id goes into the route and is read back as
            // trackId on the detail screen.
            TrackHistoryScreen(onBack = back, onOpenTrack = { nav.navigate(Routes.trackDetail(it)) })
        }
        composable(Routes.TRACK_DETAIL) {
            TrackDetailScreen(trackId = it.arguments?.getString("trackId").orEmpty(), onBack = back)
        }
    }
}
