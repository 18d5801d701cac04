/*
 * Turns fused-provider location fixes into one StateFlow of LocationState for the whole process.
 * get hands out a single shared instance. start checks permission, registers a high-accuracy
 * request on the main looper and also feeds in the last known fix. Both paths go through ingest,
 * which replaces the whole state. stop unregisters the callback, and the started flag keeps
 * registration to one at a time.
 */
package com.example.safesail.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.content.ContextCompat
import com.example.safesail.util.GeoMath
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Wraps the Google Play Services [FusedLocationProviderClient] and emits updates
 * through a [StateFlow].
 */
class SafeSailLocationManager(private val context: Context) {

    companion object {
        @Volatile private var instance: SafeSailLocationManager? = null

        fun get(context: Context): SafeSailLocationManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside stops two threads from both creating one; the
            // application context is kept rather than the caller's.
            return instance ?: synchronized(this) {
                instance ?: SafeSailLocationManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val fused = LocationServices.getFusedLocationProviderClient(context)
    private val _state = MutableStateFlow(LocationState())
    val state: StateFlow<LocationState> = _state.asStateFlow()

    /**
     * Not set when permission is missing, so a later start call can register once permission is
     * granted.
     */
    private var started = false

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result with no last location is ignored and the state is left unchanged.
            val loc = result.lastLocation ?: return
            ingest(loc)
        }
    }

    fun hasPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    @SuppressLint("MissingPermission")
    fun start() {
        if (!hasPermission()) {
            // Only the error is set; any earlier fix fields stay as they were.
            _state.update { it.copy(locationError = "Location permission required") }
            return
        }
        if (started) return
        started = true

        // Asks for fixes every 1000 ms, at most every 500 ms, and only after the device moves at
        // least 1 m.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateDistanceMeters(1f)
            .setMinUpdateIntervalMillis(500)
            .build()
        fused.requestLocationUpdates(req, callback, Looper.getMainLooper())

        // Also ingest the last known fix, if there is one.
        fused.lastLocation.addOnSuccessListener { loc ->
            if (loc != null) ingest(loc)
        }
    }

    fun stop() {
        if (!started) return
        started = false
        fused.removeLocationUpdates(callback)
    }

    private fun ingest(loc: Location) {
        val speedKn = GeoMath.msToKnots(loc.speed.toDouble())
        // Without a valid bearing the previous course is kept, so a boat at rest keeps its last
        // course, or 0.0 before any bearing.
        val course = if (loc.hasBearing() && loc.bearing >= 0f) loc.bearing.toDouble()
            else _state.value.courseDegrees
        val heading = course  // Course is used as heading proxy.
        // The whole state is replaced, which clears any permission error left by start.
        _state.value = LocationState(
            latitude = loc.latitude,
            longitude = loc.longitude,
            speedKnots = speedKn,
            courseDegrees = course,
            headingDegrees = heading,
            accuracyMeters = loc.accuracy.toDouble().coerceAtLeast(0.0),
            hasFix = true,
            locationError = null,
        )
    }
}
