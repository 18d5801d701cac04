/*
 * Draws one home-screen menu entry as a rounded card: an icon tile on a fixed background, a bold
 * title and a one-line grey subtitle. The whole card calls onClick when tapped. All colours come
 * from the theme constants, so every card on the home screen looks the same.
 */
package com.example.safesail.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.ui.theme.SafeSailCard
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailIconBg
import com.example.safesail.ui.theme.SafeSailWhite

/** A tappable home card: icon tile, title and a one-line subtitle. */
@Composable
fun MenuCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // clip comes before background and clickable, so both the fill and the press ripple take the
    // rounded shape. padding comes after clickable, so the whole card, margin included, is
    // tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SafeSailCard)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 40 dp rounded tile keeps icons the same size and aligned on every card.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(SafeSailIconBg),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description because the title beside it carries the meaning.
            Icon(icon, contentDescription = null, tint = SafeSailWhite, modifier = Modifier.size(22.dp))
        }
        // Start padding follows the layout direction, so the gap stays between icon and text in
        // right-to-left layouts too.
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(title, color = SafeSailWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // A long subtitle is cut to one line with an ellipsis, so it never adds rows to the
            // card.
            Text(
                subtitle,
                color = SafeSailGray,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
