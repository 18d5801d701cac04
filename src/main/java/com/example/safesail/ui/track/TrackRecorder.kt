/*
 * Keeps a recorded track as an immutable TrackRecorderState in a StateFlow. start opens a fresh
 * track, ingest appends filtered fixes only while recording, stop halts appending and clear resets
 * everything. Distance, elapsed time and average speed are derived on demand from the current
 * snapshot, and get() returns one shared instance.
 */
package com.example.safesail.ui.track

import com.example.safesail.util.GeoMath
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TrackRecorder {

    private val _state = MutableStateFlow(TrackRecorderState(isRecording = false))
    val state: StateFlow<TrackRecorderState> = _state.asStateFlow()

    /**
     * Replaces the whole state, so any earlier points are discarded and the clock restarts.
     */
    fun start() {
        _state.value = TrackRecorderState(
            isRecording = true,
            startMillis = System.currentTimeMillis()
        )
    }

    fun stop() {
        // Keeps points and startMillis, so elapsedSeconds keeps counting after stop until clear or
        // start.
        _state.update { it.copy(isRecording = false) }
    }

    fun clear() {
        _state.value = TrackRecorderState(isRecording = false)
    }

    fun ingest(lat: Double?, lon: Double?, speedMs: Float?, course: Float?, accuracy: Float?) {
        val s = _state.value
        if (!s.isRecording || lat == null || lon == null) return

        // prag kvalitete (ako ti dolazi 'accuracy')
        if (accuracy != null && (accuracy < 0f || accuracy > 50f)) return

        // min. udaljenost 2 m (anti-jitter)
        val last = s.points.lastOrNull()
        if (last != null) {
            val d = GeoMath.distanceMeters(last.lat, last.lon, lat, lon)
            if (d < 2.0) return
        }

        // A missing speed becomes -1 m/s before conversion, and avgSpeedKn ignores negative stored
        // speeds.
        val speedKn = GeoMath.msToKnots(speedMs ?: -1f).toDouble()
        // A missing or negative course is stored as 0 degrees.
        val cog = if (course != null && course >= 0f) course.toDouble() else 0.0

        _state.update { st ->
            st.copy(points = st.points + TrackPoint(
                lat = lat,
                lon = lon,
                timestampMillis = System.currentTimeMillis(),
                speedKn = speedKn,
                courseDeg = cog
            ))
        }
    }

    /**
     * Sums meters over consecutive segments and converts to nautical miles once at the end.
     */
    fun distanceNm(): Double {
        val pts = _state.value.points
        if (pts.size < 2) return 0.0
        var meters = 0.0
        for (i in 1 until pts.size) {
            val a = pts[i - 1]; val b = pts[i]
            meters += GeoMath.distanceMeters(a.lat, a.lon, b.lat, b.lon)
        }
        return GeoMath.metersToNm(meters)
    }

    fun elapsedSeconds(): Double =
        _state.value.startMillis?.let { (System.currentTimeMillis() - it) / 1000.0 } ?: 0.0

    /**
     * Example: 3725 s gives h=1, m=2 and "1h 02m", while 125 s gives "2m 05s".
     */
    fun elapsedText(): String {
        val sec = elapsedSeconds().toInt()
        val h = sec / 3600
        val m = (sec % 3600) / 60
        val s = sec % 60
        return if (h > 0) String.format("%dh %02dm", h, m) else String.format("%dm %02ds", m, s)
    }

    /**
     * Fixes stored with a negative speed are excluded from the mean, and if none remain the result
     * is 0.
     */
    fun avgSpeedKn(): Double {
        val vals = _state.value.points.map { it.speedKn }.filter { it >= 0.0 }
        return if (vals.isEmpty()) 0.0 else vals.average()
    }

    companion object {
        @Volatile private var instance: TrackRecorder? = null
        /**
         * Double-checked locking: the second null check under the lock stops two threads from each
         * creating an instance.
         */
        fun get(): TrackRecorder =
            instance ?: synchronized(this) {
                instance ?: TrackRecorder().also { instance = it }
            }
    }
}
