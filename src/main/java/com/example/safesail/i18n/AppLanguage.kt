/*
 * Enumerates the app's selectable languages with code and native label, and maps each to a Locale
 * and a text direction.
 */
package com.example.safesail.i18n

import java.util.Locale

enum class AppLanguage(val code: String, val nativeLabel: String) {
    ENGLISH("en", "English"),
    FRENCH("fr", "Français"),
    GERMAN("de", "Deutsch"),
    SPANISH("es", "Español"),
    ITALIAN("it", "Italiano"),
    BULGARIAN("bg", "Български"),
    GREEK("el", "Ελληνικά"),
    PORTUGUESE("pt", "Português"),
    CHINESE("zh", "中文"),
    DUTCH("nl", "Nederlands"),
    ARABIC("ar", "العربية");

    val isRtl: Boolean get() = this == ARABIC

    fun toLocale(): Locale = when (this) {
        CHINESE -> Locale.SIMPLIFIED_CHINESE
        else -> Locale.forLanguageTag(code)
    }

    companion object {
        /**
         * Matching ignores case, and a null or unknown code falls back to ENGLISH, so "FR" gives
         * FRENCH and "xx" gives ENGLISH.
         */
        fun fromCode(code: String?): AppLanguage =
            entries.find { it.code.equals(code, true) } ?: ENGLISH
    }
}
