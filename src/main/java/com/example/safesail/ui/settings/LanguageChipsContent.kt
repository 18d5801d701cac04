/*
 * Renders one selectable text chip per AppLanguage entry inside a FlowRow. The entry equal to
 * currentLang is styled as selected, with a green fill and border and black bold text, while the
 * others are faint outlined chips. Tapping a chip reports that language's code through
 * onLanguageChanged, except when it is already the current language. The class is itself a
 * composable lambda that takes the FlowRowScope, so a caller invokes it from inside a FlowRow
 * content block.
 */
package com.example.safesail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.i18n.AppLanguage
import com.example.safesail.ui.theme.SafeSailWhite

internal class LanguageChipsContent(
    private val currentLang: AppLanguage,
    private val onLanguageChanged: (String) -> Unit,
) : @Composable (FlowRowScope) -> Unit {

    @Composable
    override fun invoke(scope: FlowRowScope) {
        AppLanguage.entries.forEach { lang ->
            val isSelected = lang == currentLang
            // The click lambda is remembered per chip and rebuilt only when the language, the
            // current selection or the callback changes, so recompositions with the same inputs
            // reuse one instance.
            val onClick = remember(lang, currentLang, onLanguageChanged) {
                {
                    if (lang != currentLang) {
                        onLanguageChanged(lang.code)
                    }
                }
            }
            // The clip comes before the background and clickable so the fill and ripple stay
            // inside the rounded 20dp shape, and the padding comes last so it lies inside the
            // tappable area.
            Text(
                text = lang.nativeLabel,
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (isSelected) Color(0xFF4CAF50) else Color.White.copy(alpha = 0.08f))
                    .border(
                        1.dp,
                        if (isSelected) Color(0xFF4CAF50) else Color.White.copy(alpha = 0.15f),
                        RoundedCornerShape(20.dp)
                    )
                    .clickable(onClick = onClick)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = if (isSelected) Color.Black else SafeSailWhite,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
