package com.example.safesail.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.example.safesail.i18n.AppLanguage

/**
 * Language chips FlowRow. Tapping a chip other than the current language
 * triggers onLanguageChanged with the new language code.
 */
internal class LanguageSection(
    private val currentLang: AppLanguage,
    private val onLanguageChanged: (String) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Gaps are 8dp both between chips in a row and between wrapped rows.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = { LanguageChipsContent(currentLang, onLanguageChanged).invoke(this) }
        )
    }
}
