package com.example.safesail.i18n

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

// CompositionLocals for the active app language and strings.
val LocalAppLanguage = compositionLocalOf { AppLanguage.ENGLISH }
/**
 * Being static, a new value recomposes the whole provided subtree. Without a provider, both locals
 * default to English.
 */
val LocalAppStrings = staticCompositionLocalOf { AppStrings.of(AppLanguage.ENGLISH) }
