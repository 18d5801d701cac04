/*
 * Shows a static about page, centred in the shared scaffold with a back arrow. It contains the
 * logo, the app name and translated credit, body and rights lines.
 */
package com.example.safesail.ui.about

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.R
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite

@Composable
fun AboutScreen(onBack: () -> Unit) {
    // Strings come from the activity's composition local, so the page follows the chosen language.
    val t = LocalAppStrings.current
    ScreenScaffold(title = t.about, onBack = onBack) {
        // spacedBy with CenterVertically spaces the items 16 dp apart and centres the whole group
        // vertically in the remaining height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo is decorative, so it has no content description and accessibility services
            // skip it.
            Image(
                painter = painterResource(R.drawable.aristarch_logo),
                contentDescription = null,
                modifier = Modifier.size(120.dp),
            )
            // The app name is a literal and stays the same in every language.
            Text("SafeSail", color = SafeSailWhite, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // This line and the next two are looked up by key in the string table, so each
            // language needs these three keys.
            Text(t["developed_by"], color = SafeSailWhite, fontSize = 14.sp)
            Text(t["about_body"], color = SafeSailGray, fontSize = 13.sp, textAlign = TextAlign.Center)
            Text(t["all_rights_reserved"], color = SafeSailGray, fontSize = 12.sp)
        }
    }
}
