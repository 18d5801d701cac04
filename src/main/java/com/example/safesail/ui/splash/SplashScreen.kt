/*
 * Shows a full-screen black splash with a logo, the app name and a localized line of text, then
 * hides it and calls the caller's callback after a fixed pause. A one-time effect handles the
 * timing, and a visible flag sets the column's alpha.
 */
package com.example.safesail.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import com.example.safesail.R
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.ui.theme.SafeSailBlack
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val t = LocalAppStrings.current
    var visible by remember { mutableStateOf(true) }

    // Keyed on Unit, so the 1600 ms wait runs once on entering composition and recompositions do
    // not restart it; if the screen leaves composition first, the coroutine is cancelled and
    // onFinished never runs.
    LaunchedEffect(Unit) {
        // Short delay, then navigate
        delay(1600)
        // Hides the content just before the callback, so it is not left showing while the caller
        // reacts.
        visible = false
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SafeSailBlack),
        contentAlignment = Alignment.Center
    ) {
        // Alpha jumps straight from 1 to 0 with no animation.
        Column(
            modifier = Modifier.alpha(if (visible) 1f else 0f),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.aristarch_logo),
                contentDescription = "Northwind Labs",
                modifier = Modifier.size(120.dp)
            )
            Text(
                "SafeSail",
                color = SafeSailWhite,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )
            // Only this line comes from the localized strings; the title above is fixed text.
            Text(
                t.get("powered_by"),
                color = SafeSailGray,
                fontSize = 12.sp
            )
        }
    }
}
