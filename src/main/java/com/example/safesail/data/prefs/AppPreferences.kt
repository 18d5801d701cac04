/*
 * Wraps one private SharedPreferences file in typed properties for the emergency contact,
 * community identity, saved map waypoints, UI language and active race settings. Each setter
 * writes asynchronously with apply. Each getter reads back with a fallback: empty text, English,
 * or a handicap of 1.0. Waypoints are stored as a single Gson JSON string, and the device id is
 * created lazily on first read.
 */
package com.example.safesail.data.prefs

import android.content.Context
import android.content.SharedPreferences
import com.example.safesail.i18n.AppLanguage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale
import java.util.UUID

class AppPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("safesail_prefs", Context.MODE_PRIVATE)

    private val gson = Gson()

    var emergencyPhone: String
        get() = prefs.getString(KEY_EMERGENCY_PHONE, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_EMERGENCY_PHONE, value).apply()
        }

    var communityVesselName: String
        get() = prefs.getString(KEY_VESSEL_NAME, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_VESSEL_NAME, value).apply()
        }

    var communityDeviceId: String
        get() {
            val stored = prefs.getString(KEY_DEVICE_ID, "").orEmpty()
            if (stored.isNotBlank()) {
                return stored
            }

            // When nothing or only blanks are stored, a random lowercase UUID is saved, so every
            // later read returns that same id.
            val generated = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
            return generated
        }
        set(value) {
            prefs.edit().putString(KEY_DEVICE_ID, value).apply()
        }

    /**
     * Reads communityDeviceId so that an id is generated and saved if none exists yet.
     */
    fun ensureDeviceId(): String {
        return communityDeviceId
    }

    fun loadMapWaypoints(): List<SavedMapPoint> {
        // Missing, malformed or JSON null data each yield an empty list instead of throwing.
        val raw = prefs.getString(KEY_MAP_WAYPOINTS, null) ?: return emptyList()
        return runCatching {
            val type = object : TypeToken<List<SavedMapPoint>>() {}.type
            gson.fromJson<List<SavedMapPoint>>(raw, type).orEmpty()
        }.getOrDefault(emptyList())
    }

    fun saveMapWaypoints(points: List<SavedMapPoint>) {
        prefs.edit().putString(KEY_MAP_WAYPOINTS, gson.toJson(points)).apply()
    }

    fun clearMapWaypoints() {
        prefs.edit().remove(KEY_MAP_WAYPOINTS).apply()
    }

    var appLanguageCode: String
        get() = prefs.getString(KEY_LANGUAGE, AppLanguage.ENGLISH.code) ?: AppLanguage.ENGLISH.code
        set(value) {
            prefs.edit().putString(KEY_LANGUAGE, value).apply()
        }

    var activeRaceCode: String
        get() = prefs.getString(KEY_RACE_CODE, "").orEmpty()
        set(value) {
            // Stored uppercased, so "ab12" reads back as "AB12".
            prefs.edit().putString(KEY_RACE_CODE, value.uppercase(Locale.ROOT)).apply()
        }

    var raceTcc: Float
        get() = prefs.getFloat(KEY_RACE_TCC, 1.0f)
        set(value) {
            // Out-of-range handicaps are clamped on write, so 3.0 is saved as 2.5 and 0.2 as 0.5;
            // the getter itself does not clamp.
            prefs.edit().putFloat(KEY_RACE_TCC, value.coerceIn(0.5f, 2.5f)).apply()
        }

    companion object {
        private const val KEY_EMERGENCY_PHONE = "emergency_phone"
        private const val KEY_DEVICE_ID = "communityDeviceId"
        private const val KEY_VESSEL_NAME = "communityVesselName"
        private const val KEY_MAP_WAYPOINTS = "map_waypoints_v1"
        private const val KEY_LANGUAGE = "app_language_code"
        private const val KEY_RACE_CODE = "active_race_code"
        private const val KEY_RACE_TCC = "race_tcc"
    }
}
