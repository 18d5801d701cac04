/*
 * Tracks a boat against a circular anchor zone. Callers set a center and radius, start monitoring,
 * then feed each location fix to onLocation. It measures the distance to the center, marks the
 * boat outside when that distance exceeds the radius, and appends a thinned track point. All of
 * this lives in one immutable AnchorAlarmState, published through a StateFlow for the screen to
 * observe. Being outside raises a high-priority notification and a vibration, repeated at most
 * once per cooldown while the boat stays out, and stopMonitoring returns the track for the
 * distance and duration helpers.
 */
package com.example.safesail.ui.anchor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.safesail.location.LocationState
import com.example.safesail.location.SafeSailLocationManager
import com.example.safesail.util.GeoMath
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AnchorAlarmManager(private val context: Context) {

    private val _state = MutableStateFlow(AnchorAlarmState())
    val state: StateFlow<AnchorAlarmState> = _state.asStateFlow()

    /**
     * Wall-clock time of the last alarm; 0 means no alarm since monitoring started, so the
     * cooldown comparison passes at once.
     */
    private var lastAlarmAt: Long = 0L
    private val cooldownMs = 30_000L // 30s

    fun setCenter(lat: Double, lon: Double) =
        _state.update { it.copy(centerLat = lat, centerLon = lon) }

    fun setRadius(radius: Double) {
        // Keeps the radius within 5–40 m, so 100 becomes 40 and 2 becomes 5.
        val clamped = radius.coerceIn(MIN_RADIUS_M, MAX_RADIUS_M)
        _state.update { it.copy(radiusMeters = clamped) }
    }

    fun startMonitoring() {
        val st = _state.value
        // Without a center there is nothing to measure against, so the call is silently ignored.
        if (st.centerLat == null || st.centerLon == null) return
        // The channel is created here so that it exists before fireAlarm posts to it.
        ensureChannel()
        _state.update {
            it.copy(
                isMonitoring = true,
                isOutside = false,
                lastDistanceMeters = 0.0,
                pathPoints = emptyList(),
                watchStartedMillis = System.currentTimeMillis()
            )
        }
        // Clearing the stamp stops an alarm time from an earlier watch from counting toward this
        // watch's cooldown.
        lastAlarmAt = 0L
    }

    fun stopMonitoring(): List<AnchorPathPoint> {
        // The path is read before the flag is cleared, and it stays in state until clearPath.
        val path = _state.value.pathPoints
        _state.update { it.copy(isMonitoring = false, isOutside = false) }
        return path
    }

    /** The screen started the location updates, so leaving it stops them. */
    fun onExitScreen(locationManager: SafeSailLocationManager) {
        locationManager.stop()
    }

    fun clearPath() {
        _state.update { it.copy(pathPoints = emptyList(), watchStartedMillis = null) }
    }

    fun onLocation(loc: LocationState) {
        val lat = loc.latitude ?: return
        val lon = loc.longitude ?: return
        val s = _state.value
        // A fix is dropped unless monitoring is on and both its coordinates and the center are
        // known.
        if (!s.isMonitoring) return
        val cLat = s.centerLat ?: return
        val cLon = s.centerLon ?: return

        val dist = GeoMath.distanceMeters(lat, lon, cLat, cLon)
        // The test is strictly greater, so with a radius of 20 a distance of 20.0 m is inside and
        // 20.1 m is outside.
        val outside = dist > s.radiusMeters
        val wasOutside = s.isOutside
        val now = System.currentTimeMillis()
        val point = AnchorPathPoint(
            lat = lat,
            lon = lon,
            timestampMillis = now,
            speedKn = loc.speedKnots,
            courseDeg = loc.courseDegrees,
            distanceFromAnchorM = dist,
            outside = outside
        )

        // The check compares against the last recorded point, not the last fix, so slow creep
        // builds up until it passes 0.5 m.
        val shouldRecord = shouldRecordPoint(s.pathPoints.lastOrNull(), point)
        _state.update {
            it.copy(
                isOutside = outside,
                lastDistanceMeters = dist,
                pathPoints = if (shouldRecord) it.pathPoints + point else it.pathPoints
            )
        }

        // Alarme quando fica/está fora; cooldown evita spam
        if (outside && (!wasOutside || (now - lastAlarmAt) >= cooldownMs)) {
            fireAlarm(dist)
        }
    }

    private fun shouldRecordPoint(last: AnchorPathPoint?, next: AnchorPathPoint): Boolean {
        // A point is kept if it is the first one, moved at least MIN_MOVE_M, arrived
        // TIME_SAMPLE_MS after the last one, or flips inside/outside, so boundary crossings are
        // never thinned away.
        if (last == null) return true
        val d = GeoMath.distanceMeters(last.lat, last.lon, next.lat, next.lon)
        if (d >= MIN_MOVE_M) return true
        if (next.timestampMillis - last.timestampMillis >= TIME_SAMPLE_MS) return true
        return last.outside != next.outside
    }

    fun pathDistanceMeters(points: List<AnchorPathPoint> = _state.value.pathPoints): Double {
        // Sums straight segments between consecutive points, so points 3 m and then 4 m apart give
        // 7.0.
        if (points.size < 2) return 0.0
        var total = 0.0
        for (i in 1 until points.size) {
            total += GeoMath.distanceMeters(
                points[i - 1].lat,
                points[i - 1].lon,
                points[i].lat,
                points[i].lon
            )
        }
        return total
    }

    fun pathDurationSec(points: List<AnchorPathPoint> = _state.value.pathPoints): Double {
        if (points.size < 2) return 0.0
        // Takes the span from the first to the last timestamp, so 0 and 90 000 ms give 90.0 s; a
        // negative span clamps to 0.
        return ((points.last().timestampMillis - points.first().timestampMillis) / 1000.0)
            .coerceAtLeast(0.0)
    }

    private fun fireAlarm(distance: Double) {
        // Stamped before posting, so the cooldown runs even if the notification fails.
        lastAlarmAt = System.currentTimeMillis()
        val notif: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Anchor Alarm")
            .setContentText("You have drifted outside the anchor radius (≈ ${distance.toInt()} m).")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            .setAutoCancel(true)
            .build()

        // Evita crash se a notificação falhar; a vibração continua.
        runCatching {
            // The fixed id makes each alarm replace the previous notification instead of stacking.
            NotificationManagerCompat.from(context).notify(1001, notif)
        }

        vibrate()
    }

    private fun vibrate() {
        // On API 31 and later the vibrator comes from VibratorManager; older versions use the
        // vibrator service directly.
        val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vm.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // A single 600 ms pulse at the device's default strength.
        vibrator.vibrate(VibrationEffect.createOneShot(600, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun ensureChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Anchor Alarm",
            NotificationManager.IMPORTANCE_HIGH
        )
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "anchor_alarm"

        const val MIN_RADIUS_M = 5.0
        const val MAX_RADIUS_M = 40.0

        /**
         * Thresholds that shouldRecordPoint uses to thin the path.
         */
        private const val MIN_MOVE_M = 0.5
        private const val TIME_SAMPLE_MS = 15_000L
    }
}
