/*
 * Provides the shared screen frame: a full-screen black column with a top bar and the caller's
 * content below it. The bar shows a back arrow when onBack is given, or a close cross when only
 * onDismiss is given, then the title, then the caller's actions and trailing action. Labels for
 * the icons come from the current string table, so they follow the app language.
 */
package com.example.safesail.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.ui.theme.SafeSailBlack
import com.example.safesail.ui.theme.SafeSailWhite

/**
 * Black screen with a top bar: back arrow (or a close cross for [onDismiss]), the title, then the
 * optional actions. The content fills the rest as a column.
 */
@Composable
fun ScreenScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    trailingAction: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Read from the composition local so the icon labels match the language the activity provides.
    val t = LocalAppStrings.current
    // statusBarsPadding keeps the bar below the status bar. There is no padding for the navigation
    // bar, so content that reaches the bottom has to add its own.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SafeSailBlack)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onBack wins when both are given, and no button appears when both are null.
            val close = onBack ?: onDismiss
            if (close != null) {
                IconButton(onClick = close) {
                    // The icon and its spoken label follow the same choice as the callback: an
                    // arrow read as back, or a cross read as cancel. The auto-mirrored arrow flips
                    // in right-to-left layouts.
                    Icon(
                        if (onBack != null) Icons.AutoMirrored.Filled.ArrowBack else Icons.Filled.Close,
                        contentDescription = if (onBack != null) t.back else t.cancel,
                        tint = SafeSailWhite,
                    )
                }
            }
            // weight(1f) lets the title take the leftover width, which pushes the actions to the
            // far end. Long titles are cut to one line.
            Text(
                title,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                color = SafeSailWhite,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // actions come first, then trailingAction, so a trailing item always sits last in the
            // bar.
            actions()
            trailingAction()
        }
        // content runs in the column's scope, so callers can use weight to fill the remaining
        // height.
        content()
    }
}
