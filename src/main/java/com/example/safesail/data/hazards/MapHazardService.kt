/*
 * Talks to a hazard-mark HTTP endpoint: listNearby sends a GET with formatted coordinates, while
 * add and reportFalse send form POSTs. Each call runs on Dispatchers.IO, blocks on OkHttp's
 * execute, and parses the body with Gson into a response class. A reply whose ok field isn't true
 * becomes an IllegalStateException carrying the server's error text or a fixed fallback. Listed
 * marks are turned from wire DTOs into MapHazard, and device ids and vessel names are filtered
 * before they are sent.
 */
package com.example.safesail.data.hazards

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTP client for the hazard mark API at `api_map_hazards.php`.
 *
 * All methods are suspend + IO-dispatched so they're safe to call from
 * viewModelScope.
 */
class MapHazardService(
  private val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(12, TimeUnit.SECONDS)
    .build(),
  private val gson: Gson = Gson(),
  private val baseHost: String = System.getProperty("safesail.hazards.url", "https://hazards.example")
) {
  /**
   * Every field is nullable, so a key missing from the JSON stays null; add treats a null id as
   * failure even when ok is true.
   */
  data class AddResponse(
    val ok: Boolean? = null,
    val error: String? = null,
    val id: Int? = null
  )

  private data class ListResponse(
    val ok: Boolean? = null,
    val error: String? = null,
    val marks: List<MarkDto>? = null
  )

  /**
   * SerializedName maps the API's snake_case keys onto these properties; the non-null numbers
   * default to zero.
   */
  private data class MarkDto(
    val id: Int = 0,
    val kind: String? = null,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val title: String? = null,
    val note: String? = null,
    @SerializedName("depth_m") val depthM: Double? = null,
    @SerializedName("vessel_name") val vesselName: String? = null,
    @SerializedName("report_count") val reportCount: Int = 0,
    @SerializedName("created_at_utc") val createdAtUtc: String? = null,
    @SerializedName("distance_nm") val distanceNm: Double? = null
  ) {
    /**
     * A null or blank title falls back to a label chosen by kind, so a mark with title "  " and
     * kind BUOY_PORT is shown as "Port buoy".
     */
    fun toModel(): MapHazard {
      val k = MapHazardKind.fromApi(kind)
      return MapHazard(
        id = id,
        kind = k,
        lat = lat,
        lon = lon,
        title = title?.takeIf { it.isNotBlank() }
          ?: when (k) {
            MapHazardKind.HAZARD -> "Hazard"
            MapHazardKind.BUOY -> "Buoy"
            MapHazardKind.BUOY_PORT -> "Port buoy"
            MapHazardKind.BUOY_STBD -> "Starboard buoy"
            MapHazardKind.CARDINAL_N -> "North cardinal"
            MapHazardKind.CARDINAL_E -> "East cardinal"
            MapHazardKind.CARDINAL_S -> "South cardinal"
            MapHazardKind.CARDINAL_W -> "West cardinal"
            MapHazardKind.DEPTH -> "Depth"
          },
        note = note,
        depthM = depthM,
        vesselName = vesselName,
        reportCount = reportCount,
        createdAtUtc = createdAtUtc,
        distanceNm = distanceNm
      )
    }
  }

  data class ReportResponse(
    val ok: Boolean? = null,
    val error: String? = null,
    @SerializedName("report_count") val reportCount: Int? = null,
    val removed: Boolean? = null,
    val already: Boolean? = null
  )

  /** Pull marks within `rangeNm` nautical miles of `lat/lon`. */
  suspend fun listNearby(
    lat: Double,
    lon: Double,
    rangeNm: Double = 20.0,
    max: Int = 200
  ): List<MapHazard> = withContext(Dispatchers.IO) {
    /**
     * Locale.US keeps the decimal separator a period on any device locale; lat 12.3456789 becomes
     * "12.345679" and a rangeNm of 20.0 becomes "20.0".
     */
    val url = "$baseHost/api_map_hazards.php".toHttpUrl().newBuilder()
      .addQueryParameter("action", "list")
      .addQueryParameter("lat", String.format(Locale.US, "%.6f", lat))
      .addQueryParameter("lon", String.format(Locale.US, "%.6f", lon))
      .addQueryParameter("range_nm", String.format(Locale.US, "%.1f", rangeNm))
      .addQueryParameter("max", max.toString())
      .build()
    val req = Request.Builder()
      .url(url)
      .get()
      .cacheControl(CacheControl.FORCE_NETWORK)
      .build()
    client.newCall(req).execute().use { resp ->
      val body = resp.body?.string().orEmpty()
      // Gson returns null for an empty body, so an empty reply throws "list failed". The HTTP
      // status code isn't checked; only the ok field decides success.
      val parsed = gson.fromJson(body, ListResponse::class.java)
      if (parsed?.ok != true) {
        throw IllegalStateException(parsed?.error ?: "list failed")
      }
      // A reply with ok true but no marks array yields an empty list.
      return@withContext (parsed.marks ?: emptyList()).map { it.toModel() }
    }
  }

  /**
   * Drop a new mark and return its id. A blank `vesselName` is left off
   * the request.
   */
  suspend fun add(
    kind: MapHazardKind,
    lat: Double,
    lon: Double,
    deviceId: String,
    vesselName: String,
    title: String? = null,
    note: String? = null,
    depthM: Double? = null
  ): Int = withContext(Dispatchers.IO) {
    val form = FormBody.Builder()
      .add("action", "add")
      .add("kind", kind.api)
      .add("lat", String.format(Locale.US, "%.6f", lat))
      .add("lon", String.format(Locale.US, "%.6f", lon))
      .add("device_id", sanitizeDeviceId(deviceId))
      .apply {
        if (vesselName.isNotBlank()) add("vessel_name", sanitizeVesselName(vesselName))
        // Title and note are trimmed first and then capped at 120 and 500 characters.
        if (!title.isNullOrBlank()) add("title", title.trim().take(120))
        if (!note.isNullOrBlank()) add("note", note.trim().take(500))
        // Depth is sent only for DEPTH marks, so a depthM passed with any other kind is dropped;
        // 3.46 is sent as "3.5".
        if (kind == MapHazardKind.DEPTH && depthM != null) {
          add("depth_m", String.format(Locale.US, "%.1f", depthM))
        }
      }
      .build()
    val req = Request.Builder()
      .url("$baseHost/api_map_hazards.php")
      .post(form)
      .build()
    client.newCall(req).execute().use { resp ->
      val body = resp.body?.string().orEmpty()
      val parsed = gson.fromJson(body, AddResponse::class.java)
      if (parsed?.ok != true || parsed.id == null) {
        throw IllegalStateException(parsed?.error ?: "add failed")
      }
      parsed.id
    }
  }

  /** Report a mark as not real. */
  suspend fun reportFalse(
    id: Int,
    deviceId: String
  ): MapHazardReportResult = withContext(Dispatchers.IO) {
    val form = FormBody.Builder()
      .add("action", "report")
      .add("id", id.toString())
      .add("device_id", sanitizeDeviceId(deviceId))
      .build()
    val req = Request.Builder()
      .url("$baseHost/api_map_hazards.php")
      .post(form)
      .build()
    client.newCall(req).execute().use { resp ->
      val body = resp.body?.string().orEmpty()
      val parsed = gson.fromJson(body, ReportResponse::class.java)
      if (parsed?.ok != true) {
        throw IllegalStateException(parsed?.error ?: "report failed")
      }
      // Missing count or flags become 0 and false, so the caller never receives nulls.
      return@withContext MapHazardReportResult(
        reportCount = parsed.reportCount ?: 0,
        removed = parsed.removed == true,
        already = parsed.already == true
      )
    }
  }

  /**
   * Lowercasing runs before filtering, and only letters, digits and hyphens remain, so "AB:CD-12"
   * becomes "abcd-12"; the result is capped at 64 characters.
   */
  private fun sanitizeDeviceId(raw: String): String =
    raw.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() || it == '-' }.take(64)

  /**
   * Case is kept and only letters, digits, spaces and the characters "-_." remain, so "Sea Breeze
   * #2" becomes "Sea Breeze 2"; the result is capped at 64 characters.
   */
  private fun sanitizeVesselName(raw: String): String =
    raw.filter { it.isLetterOrDigit() || it in " -_." }.take(64)
}
