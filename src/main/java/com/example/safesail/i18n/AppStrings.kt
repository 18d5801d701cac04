/*
 * Resolves UI text for one fixed AppLanguage, optionally filling format arguments. Every lookup,
 * including f and each named property, goes through get, so nothing is cached and each access
 * resolves the key again.
 */
package com.example.safesail.i18n

import java.util.Locale

/**
 * Per-language UI strings. Keys are resolved via [LanguageOverlays] first, then
 * [UiTranslations].
 */
class AppStrings(val lang: AppLanguage) {
    /**
     * The overlay result wins whenever it is non-null, and UiTranslations.t is consulted only when
     * the overlay returns null.
     */
    operator fun get(key: String): String = LanguageOverlays.get(lang, key)
        ?: UiTranslations.t(lang, key)

    /**
     * Formatting uses Locale.US, so numbers get a dot decimal separator whatever the chosen
     * language, e.g. a "%.1f kn" template with 3.5 gives "3.5 kn" even for FRENCH. Any formatting
     * exception, such as too few arguments for the placeholders, is swallowed and the unformatted
     * template is returned instead.
     */
    fun f(key: String, vararg args: Any?): String = try {
        String.format(Locale.US, get(key), *args)
    } catch (_: Exception) { get(key) }

    // -------- Convenience accessors for the most common keys --------
    val settings get() = get("settings")
    /**
     * These are computed getters, not stored values, so a changed overlay or translation shows up
     * on the next read.
     */
    val language get() = get("language")
    val languageSubtitle get() = get("language_subtitle")
    val emergencyPhone get() = get("emergency_phone")
    val emergencyPhoneSub get() = get("emergency_phone_sub")
    val vesselName get() = get("vessel_name")
    val vesselNameSub get() = get("vessel_name_sub")
    val deviceId get() = get("device_id")
    val deviceIdSub get() = get("device_id_sub")
    val about get() = get("about")
    val save get() = get("save")
    val clear get() = get("clear")
    val copy get() = get("copy")
    val generate get() = get("generate")
    val cancel get() = get("cancel")
    val discard get() = get("discard")
    val ok get() = get("ok")
    val delete get() = get("delete")
    val back get() = get("back")
    val start get() = get("start")
    val stop get() = get("stop")
    val undo get() = get("undo")
    val center get() = get("center")
    val free get() = get("free")
    val follow get() = get("follow")
    val refresh get() = get("refresh")
    val loading get() = get("loading")
    val untitled get() = get("untitled")
    val notSet get() = get("not_set")
    val add get() = get("add")
    val exit get() = get("exit")
    val homeTagline get() = get("home_tagline")
    val mapNavigate get() = get("map_navigate")
    val mapNavigateSub get() = get("map_navigate_sub")
    val navigation get() = get("navigation")
    val navigationSub get() = get("navigation_sub")
    val trackHistory get() = get("track_history")
    val trackHistorySub get() = get("track_history_sub")
    val anchorAlarm get() = get("anchor_alarm")
    val anchorAlarmSub get() = get("anchor_alarm_sub")
    val captainsLog get() = get("captains_log")
    val captainsLogSub get() = get("captains_log_sub")
    val windWaves get() = get("wind_waves")
    val windWavesSub get() = get("wind_waves_sub")
    val boatDocuments get() = get("boat_documents")
    val boatDocumentsSub get() = get("boat_documents_sub")
    val settingsMenuSub get() = get("settings_menu_sub")
    val emergency get() = get("emergency")
    val regatta get() = get("regatta")
    val regattaSub get() = get("regatta_sub")

    companion object {
        // Builds a new instance on every call; nothing here shares or caches instances per
        // language.
        fun of(lang: AppLanguage) = AppStrings(lang)
    }
}
