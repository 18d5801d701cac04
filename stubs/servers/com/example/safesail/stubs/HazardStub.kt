// Stands in for the community hazard-mark server (api_map_hazards.php) that MapHazardService calls:
// action=list gives the marks within range_nm of lat/lon sorted by distance_nm, action=add keeps a
// new mark and answers its id, action=report counts one "not true" report per device and removes
// the mark at the third.
package com.example.safesail.stubs

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object HazardStub : StubHttp() {
    private const val REPORTS_TO_REMOVE = 3

    private class Mark(
        val id: Int,
        val kind: String,
        val lat: Double,
        val lon: Double,
        val title: String?,
        val note: String?,
        val depthM: Double?,
        val vesselName: String?,
        val reporters: MutableSet<String> = mutableSetOf(),
    )

    private val marks = mutableListOf<Mark>()
    private var nextId = 1

    override fun handle(endpoint: String, params: Map<String, String>): Pair<Int, Any> {
        if (endpoint != "api_map_hazards.php") return 404 to error("not found")
        return when (params["action"]) {
            "list" -> list(params)
            "add" -> add(params)
            "report" -> report(params)
            else -> 400 to error("unknown action")
        }
    }

    private fun list(p: Map<String, String>): Pair<Int, Any> {
        val lat = p["lat"]?.toDoubleOrNull() ?: return 400 to error("lat required")
        val lon = p["lon"]?.toDoubleOrNull() ?: return 400 to error("lon required")
        val range = p["range_nm"]?.toDoubleOrNull() ?: 20.0
        val max = p["max"]?.toIntOrNull() ?: 200
        val near = marks.map { it to distanceNm(lat, lon, it.lat, it.lon) }
            .filter { it.second <= range }
            .sortedBy { it.second }
            .take(max)
            .map { (m, d) ->
                mapOf(
                    "id" to m.id,
                    "kind" to m.kind,
                    "lat" to m.lat,
                    "lon" to m.lon,
                    "title" to m.title,
                    "note" to m.note,
                    "depth_m" to m.depthM,
                    "vessel_name" to m.vesselName,
                    "report_count" to m.reporters.size,
                    "distance_nm" to d,
                )
            }
        return 200 to mapOf("ok" to true, "marks" to near)
    }

    private fun add(p: Map<String, String>): Pair<Int, Any> {
        val kind = p["kind"]?.takeIf { it.isNotBlank() } ?: return 400 to error("kind required")
        val lat = p["lat"]?.toDoubleOrNull() ?: return 400 to error("lat required")
        val lon = p["lon"]?.toDoubleOrNull() ?: return 400 to error("lon required")
        if (p["device_id"].isNullOrBlank()) return 400 to error("device_id required")
        val mark = Mark(nextId++, kind, lat, lon, p["title"], p["note"], p["depth_m"]?.toDoubleOrNull(), p["vessel_name"])
        marks += mark
        return 200 to mapOf("ok" to true, "id" to mark.id)
    }

    private fun report(p: Map<String, String>): Pair<Int, Any> {
        val device = p["device_id"]?.takeIf { it.isNotBlank() } ?: return 400 to error("device_id required")
        val mark = marks.firstOrNull { it.id == p["id"]?.toIntOrNull() } ?: return 404 to error("mark not found")
        val already = !mark.reporters.add(device)
        val removed = mark.reporters.size >= REPORTS_TO_REMOVE
        if (removed) marks.remove(mark)
        return 200 to mapOf("ok" to true, "report_count" to mark.reporters.size, "removed" to removed, "already" to already)
    }

    private fun error(message: String) = mapOf("ok" to false, "error" to message)

    private fun distanceNm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_000.0 * atan2(sqrt(a), sqrt(1 - a)) / 1852.0
    }
}
