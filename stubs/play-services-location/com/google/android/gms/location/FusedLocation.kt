// Stand-in for Google Play services' fused location provider (com.google.android.gms.location),
// which needs the Google Play services app on the phone. It keeps the members SafeSail calls and
// hands the work on to android.location.LocationManager, over every enabled provider but passive.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(
    val intervalMillis: Long,
    val minUpdateDistanceMeters: Float,
) {
    /**
     * priority is ignored in this stub, unlike Play services, where it chooses between accuracy
     * and power; here every enabled provider except passive is asked.
     */
    class Builder(priority: Int, private val intervalMillis: Long) {
        private var minDistance = 0f

        fun setMinUpdateDistanceMeters(meters: Float) = apply { minDistance = meters }

        /**
         * The minimum interval is dropped here; Play services keeps it as the fastest update rate.
         */
        fun setMinUpdateIntervalMillis(millis: Long) = this

        fun build() = LocationRequest(intervalMillis, minDistance)
    }
}

class LocationResult(val lastLocation: Location?)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    private val providers: List<String>
        get() = manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }

    /** The newest last known fix of the enabled providers, or null. */
    val lastLocation: Task<Location?>
        get() = Task(providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners[callback] = listener
        providers.forEach {
            manager.requestLocationUpdates(it, request.intervalMillis, request.minUpdateDistanceMeters, listener, looper)
        }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }
}
