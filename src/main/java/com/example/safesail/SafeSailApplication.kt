/*
 * Application object that owns the shared preferences and database and sets up osmdroid's storage
 * at startup. Other code reaches it through the companion's instance.
 */
package com.example.safesail

import android.app.Application
import com.example.safesail.data.db.AppDatabase
import com.example.safesail.data.prefs.AppPreferences
import java.io.File
import org.osmdroid.config.Configuration

class SafeSailApplication : Application() {
    /**
     * Both are created on first use, not at startup.
     */
    val preferences by lazy { AppPreferences(this) }
    val database by lazy { AppDatabase.getInstance(this) }

    override fun onCreate() {
        super.onCreate()
        // Set first, because instance is lateinit and any read before this throws.
        instance = this
        // osmdroid keeps its tile cache under the app's own storage and needs a user agent.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = getDir("osmdroid", MODE_PRIVATE)
            osmdroidTileCache = File(osmdroidBasePath, "tiles")
        }
    }

    companion object {
        lateinit var instance: SafeSailApplication
            private set
    }
}
