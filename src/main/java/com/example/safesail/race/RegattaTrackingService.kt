/*
 * Runs race tracking as a foreground location service that callers control through start and stop.
 * onCreate posts the ongoing notification, starts the shared location manager and collects its
 * state flow on the main thread. For each fix that has coordinates and differs from the previous
 * one, it checks the stored race code. A blank code stops the service; otherwise a heartbeat with
 * the device id, position, speed and course goes to the race server. onDestroy cancels the scope,
 * which ends the collection.
 */
package com.example.safesail.race

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.example.safesail.SafeSailApplication
import com.example.safesail.data.race.RaceService
import com.example.safesail.i18n.AppLanguage
import com.example.safesail.i18n.AppStrings
import com.example.safesail.location.SafeSailLocationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Foreground location service for racing: while a race code is stored, each new fix is sent to
 * the race server as a heartbeat. With no code left it stops itself.
 */
class RegattaTrackingService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, which lives until
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val raceService = RaceService()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val prefs = SafeSailApplication.instance.preferences
        // The notification uses the language saved when the service is created; a later language
        // change does not update it.
        val t = AppStrings.of(AppLanguage.fromCode(prefs.appLanguageCode))
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, t.regatta, NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(t.regatta)
            .setContentText(t["regatta_tracking_on"])
            .setOngoing(true)
            .build()
        // A service started with startForegroundService must call startForeground promptly. The
        // location type lets it keep receiving fixes while the app is in the background.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)

        val locationManager = SafeSailLocationManager.get(this)
        locationManager.start()
        // Only states with a fix and both coordinates pass, and distinctUntilChanged skips states
        // equal to the one before.
        scope.launch {
            locationManager.state
                .filter { it.hasFix && it.latitude != null && it.longitude != null }
                .distinctUntilChanged()
                .collect { fix ->
                    val code = prefs.activeRaceCode
                    // The code is read on every fix, so clearing it elsewhere stops the service at
                    // the next fix, not at once.
                    if (code.isBlank()) {
                        stopSelf()
                        return@collect
                    }
                    // A failed heartbeat is dropped; the next fix sends a fresh one.
                    runCatching {
                        // The filter above guarantees the coordinates are non-null here.
                        raceService.heartbeat(
                            code, prefs.ensureDeviceId(), fix.latitude!!, fix.longitude!!,
                            fix.speedKnots, fix.courseDegrees,
                        )
                    }
                }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "regatta_tracking"
        private const val NOTIFICATION_ID = 2001

        /**
         * Goes through startForegroundService, which matches the startForeground call in onCreate.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, RegattaTrackingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RegattaTrackingService::class.java))
        }
    }
}
