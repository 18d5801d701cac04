/*
 * Wraps content in a Material 3 dark theme built from the palette colors and the shared
 * typography. At runtime it also paints the window's status and navigation bars black and asks for
 * light system icons on them.
 */
package com.example.safesail.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val SafeSailColorScheme = darkColorScheme(
    primary = SafeSailWhite,
    onPrimary = SafeSailBlack,
    secondary = SafeSailGray,
    onSecondary = SafeSailWhite,
    tertiary = SafeSailGray,
    onTertiary = SafeSailWhite,

    background = SafeSailBlack,
    onBackground = SafeSailWhite,

    surface = SafeSailBlack,
    onSurface = SafeSailWhite,
)

@Composable
fun SafeSailTheme(
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // The layout preview has no real Activity window, so the cast below would fail there.
    if (!view.isInEditMode) {
        // SideEffect applies these window settings again after every successful composition of
        // this theme.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = android.graphics.Color.BLACK
            window.navigationBarColor = android.graphics.Color.BLACK
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = false
        }
    }

    MaterialTheme(
        colorScheme = SafeSailColorScheme,
        typography = Typography,
        content = content
    )
}
