package com.example.safesail.data.race

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Client for the race endpoints: join, live and heartbeat.
 * Uses OkHttp for the requests and Gson for the JSON bodies.
 */
class RaceService(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build(),
    private val gson: Gson = Gson(),
    private val baseHost: String = System.getProperty("safesail.race.url", "https://regatta-api.example")
) {

    /**
     * Joins a regatta at the supplied TCC.
     * Throws when the server reports failure or returns no regatta; the
     * message is "errorCode|error" when an error code is present.
     */
    suspend fun join(
        code: String,
        deviceId: String,
        vesselName: String,
        tcc: Double
    ): RaceJoinResult = withContext(Dispatchers.IO) {
        // Trimming and uppercasing with Locale.ROOT makes " abc " and "ABC" the same code on any
        // device locale.
        val url = "$baseHost/api_race_join.php".toHttpUrl().newBuilder()
            .addQueryParameter("code", code.trim().uppercase(Locale.ROOT))
            .addQueryParameter("device_id", deviceId)
            .addQueryParameter("vessel_name", vesselName)
            .addQueryParameter("tcc", "%.3f".format(Locale.US, tcc))
            .build()
        // Uses the error-tolerant fetch so a typed error in a non-2xx JSON body reaches the parser
        // instead of becoming a bare "http NNN".
        val body = getAllowingErrorBody(url.toString())
        // Gson yields null for an empty body, which the check below reports as "join failed".
        val parsed = gson.fromJson(body, JoinResponse::class.java)
        if (parsed == null || parsed.ok != true || parsed.regatta == null) {
            // A blank error code counts as absent, so the message never starts with an empty "|"
            // prefix. Callers can split on the first "|" to get the code.
            val code = parsed?.errorCode?.takeIf { it.isNotBlank() }
            val message = parsed?.error ?: "join failed"
            throw IllegalStateException(if (code != null) "$code|$message" else message)
        }
        // The server's TCC wins when present; otherwise the value that was sent is echoed back.
        RaceJoinResult(
            parsed.regatta.toInfo(),
            parsed.marks.orEmpty().map { it.toMark() },
            parsed.tcc ?: tcc
        )
    }

    /** Fetch the live race state. */
    suspend fun live(code: String): RaceLiveResult = withContext(Dispatchers.IO) {
        val url = "$baseHost/api_race_live.php".toHttpUrl().newBuilder()
            .addQueryParameter("code", code.trim().uppercase(Locale.ROOT))
            .build()
        // This endpoint carries no error code, so any non-2xx status fails as "http NNN" without
        // reading the body.
        val body = get(url.toString())
        val parsed = gson.fromJson(body, LiveResponse::class.java)
        if (parsed == null || parsed.ok != true || parsed.regatta == null) {
            // No code prefix here, unlike join and heartbeat.
            throw IllegalStateException(parsed?.error ?: "live failed")
        }
        RaceLiveResult(
            parsed.regatta.toInfo(),
            parsed.marks.orEmpty().map { it.toMark() },
            parsed.standings.orEmpty()
        )
    }

    /**
     * Sends a position fix and returns "me" — our updated standing.
     * Null if the server didn't include one.
     */
    suspend fun heartbeat(
        code: String,
        deviceId: String,
        lat: Double,
        lon: Double,
        sogKn: Double,
        cogDeg: Double
    ): RaceStanding? = withContext(Dispatchers.IO) {
        val url = "$baseHost/api_race_heartbeat.php".toHttpUrl().newBuilder()
            .addQueryParameter("code", code.trim().uppercase(Locale.ROOT))
            .addQueryParameter("device_id", deviceId)
            .addQueryParameter("lat", "%.6f".format(Locale.US, lat))
            .addQueryParameter("lon", "%.6f".format(Locale.US, lon))
            .addQueryParameter("sog", "%.2f".format(Locale.US, sogKn))
            .addQueryParameter("cog", "%.1f".format(Locale.US, cogDeg))
            .build()
        val body = getAllowingErrorBody(url.toString())
        val parsed = gson.fromJson(body, HeartbeatResponse::class.java)
        if (parsed == null || parsed.ok != true) {
            val code = parsed?.errorCode?.takeIf { it.isNotBlank() }
            val message = parsed?.error ?: "heartbeat failed"
            throw IllegalStateException(if (code != null) "$code|$message" else message)
        }
        // Null even on success when the server omits "me".
        parsed.me
    }

    private fun get(url: String): String {
        // FORCE_NETWORK skips any HTTP cache, so live positions and standings are never served
        // stale.
        val req = Request.Builder().url(url).get().cacheControl(CacheControl.FORCE_NETWORK).build()
        // use() closes the response on both return and throw, releasing the connection.
        client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("http ${response.code}")
            return response.body?.string().orEmpty()
        }
    }

    /**
     * Variant of [get] that returns the body even on non-2xx responses so
     * the caller can read the typed error code out of the JSON. Throws only
     * when such a response has a blank body.
     */
    private fun getAllowingErrorBody(url: String): String {
        val req = Request.Builder().url(url).get().cacheControl(CacheControl.FORCE_NETWORK).build()
        client.newCall(req).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A non-2xx response with a non-blank body is returned for parsing; only an empty
            // error response throws here.
            if (!response.isSuccessful && body.isBlank()) {
                throw IllegalStateException("http ${response.code}")
            }
            return body
        }
    }

    // --- Wire formats -------------------------------------------------------
    // These mirror the endpoint output. Gson maps the JSON fields by name,
    // or via @SerializedName where the JSON uses snake_case.

    private data class JoinResponse(
        val ok: Boolean? = null,
        val error: String? = null,
        @SerializedName("error_code") val errorCode: String? = null,
        val regatta: RegattaDto? = null,
        val marks: List<MarkDto>? = null,
        val tcc: Double? = null
    )

    private data class HeartbeatResponse(
        val ok: Boolean? = null,
        val error: String? = null,
        @SerializedName("error_code") val errorCode: String? = null,
        val me: RaceStanding? = null
    )

    private data class LiveResponse(
        val ok: Boolean? = null,
        val error: String? = null,
        val regatta: RegattaDto? = null,
        val marks: List<MarkDto>? = null,
        val standings: List<RaceStanding>? = null
    )

    private data class RegattaDto(
        val id: Int,
        val name: String,
        @SerializedName("join_code") val joinCode: String,
        val status: String,
        @SerializedName("start_at") val startAt: String? = null
    ) {
        fun toInfo() = RaceInfo(id = id, name = name, joinCode = joinCode, status = status, startAt = startAt)
    }

    private data class MarkDto(
        val id: Int,
        val seq: Int,
        val type: String,
        val name: String,
        val lat: Double,
        val lon: Double,
        @SerializedName("radius_m") val radiusM: Int? = null
    ) {
        fun toMark() = RaceMark(id = id, seq = seq, type = type, name = name, lat = lat, lon = lon, radiusM = radiusM ?: 40)
    }
}
