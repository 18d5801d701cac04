// Stand-in for the race server that RaceService calls (api_race_join.php, api_race_live.php,
// api_race_heartbeat.php). It keeps the races of stubs/races.json (name, join code, status, start,
// marks with radius_m, approved vessel names) and the entries that join them: join checks the code
// and the vessel and registers the entry with its TCC; heartbeat stores the position, passes the
// marks in course order and finishes after the last; live ranks the entries.
package com.example.safesail.stubs

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import java.time.Instant
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object RaceStub : StubHttp() {
    private class Mark(
        val id: Int,
        val seq: Int,
        val type: String,
        val name: String,
        val lat: Double,
        val lon: Double,
        @SerializedName("radius_m") val radiusM: Int,
    )

    private class Race(
        val id: Int,
        val name: String,
        @SerializedName("join_code") val joinCode: String,
        val status: String,
        @SerializedName("start_at") val startAt: String?,
        val marks: List<Mark>,
        @SerializedName("approved_vessels") val approvedVessels: List<String>,
    ) {
        val course get() = marks.sortedBy { it.seq }
        val info get() = mapOf("id" to id, "name" to name, "join_code" to joinCode, "status" to status, "start_at" to startAt)
    }

    private class Entry(val id: Int, val deviceId: String, var name: String, var tcc: Double) {
        var lat: Double? = null
        var lon: Double? = null
        var sogKn: Double? = null
        var marksPassed = 0
        var lastAt: Long? = null
        var finishedAt: Long? = null
    }

    /** One row of the standings, in the server's JSON names. */
    private class Standing(
        var rank: Int,
        @SerializedName("entry_id") val entryId: Int,
        @SerializedName("device_id") val deviceId: String,
        val name: String,
        val tcc: Double,
        val lat: Double?,
        val lon: Double?,
        @SerializedName("sog_kn") val sogKn: Double?,
        @SerializedName("marks_passed") val marksPassed: Int,
        @SerializedName("marks_total") val marksTotal: Int,
        @SerializedName("next_mark_name") val nextMarkName: String?,
        @SerializedName("next_mark_seq") val nextMarkSeq: Int?,
        @SerializedName("dist_next_m") val distNextM: Double?,
        val finished: Boolean,
        @SerializedName("elapsed_sec") val elapsedSec: Int?,
        @SerializedName("corrected_sec") val correctedSec: Int?,
        val status: String,
    )

    private val races by lazy { Gson().fromJson(File("stubs/races.json").readText(), Array<Race>::class.java).toList() }
    private val entries = mutableMapOf<String, MutableList<Entry>>()
    private var nextEntryId = 1

    override fun handle(endpoint: String, params: Map<String, String>): Pair<Int, Any> {
        val race = races.find { it.joinCode.equals(params["code"].orEmpty().trim(), ignoreCase = true) }
            ?: return 404 to error("unknown_code", "Unknown race code")
        return when (endpoint) {
            "api_race_join.php" -> join(race, params)
            "api_race_heartbeat.php" -> heartbeat(race, params)
            "api_race_live.php" ->
                200 to mapOf("ok" to true, "regatta" to race.info, "marks" to race.course, "standings" to standings(race))
            else -> 404 to error("unknown_endpoint", "No such endpoint")
        }
    }

    private fun join(race: Race, params: Map<String, String>): Pair<Int, Any> {
        val vessel = params["vessel_name"].orEmpty().trim()
        if (vessel.isEmpty()) return 400 to error("need_vessel_name", "Vessel name required")
        if (race.approvedVessels.none { it.equals(vessel, ignoreCase = true) }) {
            return 403 to error("not_approved", "Vessel not approved for this race")
        }
        val deviceId = params["device_id"].orEmpty()
        val tcc = params["tcc"]?.toDoubleOrNull() ?: 1.0
        val list = entries.getOrPut(race.joinCode) { mutableListOf() }
        // Joining again (the app rejoins a stored race) keeps the entry's progress.
        val entry = list.find { it.deviceId == deviceId } ?: Entry(nextEntryId++, deviceId, vessel, tcc).also { list += it }
        entry.name = vessel
        entry.tcc = tcc
        return 200 to mapOf("ok" to true, "regatta" to race.info, "marks" to race.course, "tcc" to tcc)
    }

    private fun heartbeat(race: Race, params: Map<String, String>): Pair<Int, Any> {
        val entry = entries[race.joinCode].orEmpty().find { it.deviceId == params["device_id"] }
            ?: return 403 to error("not_joined", "Join the race first")
        val lat = params["lat"]?.toDoubleOrNull()
        val lon = params["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null) return 400 to error("bad_position", "lat and lon are required")
        val now = System.currentTimeMillis()
        entry.lat = lat
        entry.lon = lon
        entry.sogKn = params["sog"]?.toDoubleOrNull()
        entry.lastAt = now
        // A mark counts as passed once the boat is inside its radius, in course order.
        val course = race.course
        while (entry.finishedAt == null) {
            val next = course.getOrNull(entry.marksPassed) ?: break
            if (distanceM(lat, lon, next.lat, next.lon) > next.radiusM) break
            entry.marksPassed++
            if (entry.marksPassed == course.size) entry.finishedAt = now
        }
        return 200 to mapOf("ok" to true, "me" to standings(race).first { it.entryId == entry.id })
    }

    /** Finished entries first by corrected time, then by marks passed and distance to the next mark. */
    private fun standings(race: Race): List<Standing> {
        val start = race.startAt?.let { Instant.parse(it).toEpochMilli() }
        val course = race.course
        return entries[race.joinCode].orEmpty().map { e ->
            val next = if (e.finishedAt == null) course.getOrNull(e.marksPassed) else null
            val dist = if (next != null && e.lat != null && e.lon != null) distanceM(e.lat!!, e.lon!!, next.lat, next.lon) else null
            // Time runs from the race's start to the finish, or to the latest heartbeat while racing.
            val elapsed = if (start == null) null else (e.finishedAt ?: e.lastAt)?.let { ((it - start) / 1000).coerceAtLeast(0).toInt() }
            Standing(
                0, e.id, e.deviceId, e.name, e.tcc, e.lat, e.lon, e.sogKn, e.marksPassed, course.size,
                next?.name, next?.seq, dist, e.finishedAt != null, elapsed, elapsed?.let { (it * e.tcc).roundToInt() },
                when {
                    e.finishedAt != null -> "finished"
                    e.lastAt == null -> "joined"
                    else -> "racing"
                },
            )
        }.sortedWith(
            compareBy<Standing>({ !it.finished }, { if (it.finished) it.correctedSec else null })
                .thenByDescending { it.marksPassed }
                .thenBy { it.distNextM ?: Double.MAX_VALUE },
        ).onEachIndexed { i, s -> s.rank = i + 1 }
    }

    private fun error(code: String, message: String) = mapOf("ok" to false, "error_code" to code, "error" to message)

    private fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_000.0 * atan2(sqrt(a), sqrt(1 - a))
    }
}
