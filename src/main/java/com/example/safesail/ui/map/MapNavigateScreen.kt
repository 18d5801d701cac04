/*
 * Runs the navigation screen, with an osmdroid MapView in the top half and a scrolling control
 * panel in the bottom half. Fixes from the location manager arrive as state: each one goes to the
 * track recorder, recentres the map in Follow mode and may move the active waypoint on, while any
 * state change reruns the AndroidView update that rebuilds the route, waypoint, mark and boat
 * overlays. Waypoints are stored in preferences through saveWaypoints. Community marks are
 * fetched, added and reported through MapHazardService on coroutines, and the list reloads after
 * every add or report. Map taps go to onMapTap, which either places a chosen mark kind or adds a
 * waypoint in Free mode.
 */
package com.example.safesail.ui.map

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.safesail.SafeSailApplication
import com.example.safesail.data.db.TrackEntity
import com.example.safesail.data.hazards.MapHazard
import com.example.safesail.data.hazards.MapHazardKind
import com.example.safesail.data.hazards.MapHazardService
import com.example.safesail.data.prefs.SavedMapPoint
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.location.LocationState
import com.example.safesail.location.SafeSailLocationManager
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.log.DarkField
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite
import com.example.safesail.ui.track.TrackRecorder
import com.example.safesail.util.GeoMath
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay

/** The active waypoint counts as reached within this many metres; the next one then becomes active. */
private const val ARRIVAL_METERS = 30.0

/** Below this speed the COG means nothing, so the hint gives the compass bearing instead of a turn. */
private const val MOVING_KNOTS = 1.0

/** Within this many degrees of the bearing the boat holds its course. */
private const val HOLD_DEGREES = 10.0

/** The hazard server removes a mark at its third "not true" report. */
private const val REPORTS_TO_REMOVE = 3

/**
 * All screen state is remembered here and changed only by the local functions and lambdas below;
 * the location manager is started on entry and stopped when the screen leaves composition.
 */
@Composable
fun MapNavigateScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val t = LocalAppStrings.current
    val locationManager = SafeSailLocationManager.get(context)
    // Every new LocationState recomposes the screen and restarts LaunchedEffect(loc).
    val loc by locationManager.state.collectAsState()
    val prefs = SafeSailApplication.instance.preferences
    val vesselName = prefs.communityVesselName
    val recorder = TrackRecorder.get()
    val recState by recorder.state.collectAsState()
    // Remembered so one service instance lasts across recompositions.
    val service = remember { MapHazardService() }
    val scope = rememberCoroutineScope()
    // Holds the MapView made by the factory so that code outside AndroidView can move it; it stays
    // null until the factory runs, and calls made before then do nothing.
    val mapViewState = remember { mutableStateOf<MapView?>(null) }

    // Saved waypoints come back when the screen opens.
    var waypoints by remember { mutableStateOf(prefs.loadMapWaypoints().map { Waypoint(it.lat, it.lon) }) }
    // Starts at 0 even when waypoints were restored, so a restored route always begins at WP 1.
    var activeIndex by remember { mutableIntStateOf(0) }
    var follow by remember { mutableStateOf(true) }
    // Free mode lets map taps add waypoints; Follow and Free each turn the other off, so no button
    // press leaves both on.
    var free by remember { mutableStateOf(false) }
    var seaOn by remember { mutableStateOf(false) }
    // The starting hint appears only when no waypoints were restored.
    var hint by remember { mutableStateOf<String?>(if (waypoints.isEmpty()) t["hint_press_free"] else null) }

    var showSaveTrack by remember { mutableStateOf(false) }
    var trackName by remember { mutableStateOf("") }
    // Set when recording stops and read later by the save dialog.
    var trackDurationSec by remember { mutableStateOf(0.0) }

    var marks by remember { mutableStateOf(emptyList<MapHazard>()) }
    var marksStatus by remember { mutableStateOf<String?>(null) }
    var showAddMark by remember { mutableStateOf(false) }
    var markNote by remember { mutableStateOf("") }
    var markDepth by remember { mutableStateOf("") }
    // Set by the Depth kind button when the depth text is not a positive number, and cleared by
    // any edit to that text.
    var depthInvalid by remember { mutableStateOf(false) }
    // A mark kind chosen in the dialog and waiting for its map tap; while it is set, taps place a
    // mark instead of a waypoint.
    var placingKind by remember { mutableStateOf<MapHazardKind?>(null) }
    // A non-null value opens the mark detail dialog.
    var selectedMark by remember { mutableStateOf<MapHazard?>(null) }

    // Location starts if either permission is granted, so coarse alone is enough; if both are
    // refused nothing starts and loc never gets a fix.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        if (granted.values.any { it }) locationManager.start()
    }

    // Keyed on Unit, so this runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        if (locationManager.hasPermission()) {
            locationManager.start()
        } else {
            permissionLauncher.launch(
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    // Pairs with the start above: leaving the screen stops location updates.
    DisposableEffect(Unit) {
        onDispose { locationManager.stop() }
    }

    // Returns quietly without both coordinates or before the map exists.
    fun centerOnBoat() {
        val lat = loc.latitude ?: return
        val lon = loc.longitude ?: return
        mapViewState.value?.controller?.setCenter(GeoPoint(lat, lon))
    }

    // The one path that replaces and persists the route. activeIndex is clamped to the new size:
    // with 3 points and index 2, an undo leaves 2 points and index 1, and an empty list clamps to
    // 0.
    fun saveWaypoints(points: List<Waypoint>) {
        waypoints = points
        activeIndex = activeIndex.coerceIn(0, (points.size - 1).coerceAtLeast(0))
        prefs.saveMapWaypoints(points.map { SavedMapPoint(it.lat, it.lon) })
    }

    // Lists the marks near the given point; the count or the failure shows beside the marks title.
    fun loadMarks(lat: Double, lon: Double) {
        // The coroutine belongs to the composition scope and is cancelled if the screen leaves.
        // marks changes only on success; on a failure the old list stays on the map and only the
        // status text changes.
        scope.launch {
            marksStatus = try {
                marks = service.listNearby(lat, lon)
                t.f("marks_count", marks.size)
            } catch (e: Exception) {
                t["marks_failed"]
            }
        }
    }

    // The note is copied before the launch, and placingKind is cleared at once, so the next tap
    // cannot place a second mark.
    fun addMark(kind: MapHazardKind, lat: Double, lon: Double, depthM: Double?) {
        val note = markNote
        placingKind = null
        hint = t["mark_saving"]
        scope.launch {
            hint = try {
                service.add(kind, lat, lon, prefs.ensureDeviceId(), prefs.communityVesselName, note = note, depthM = depthM)
                // Note and depth are cleared only on success, so after a failed add they are still
                // there for another try.
                markNote = ""
                markDepth = ""
                t["mark_added"]
            } catch (e: Exception) {
                t["mark_add_failed"]
            }
            // Reloads around the boat when there is a fix, or else around the new mark, and runs
            // after a failure as well.
            loadMarks(loc.latitude ?: lat, loc.longitude ?: lon)
        }
    }

    // The detail dialog closes before the network call, so the result appears as the hint.
    fun reportMark(mark: MapHazard) {
        selectedMark = null
        scope.launch {
            hint = try {
                val result = service.reportFalse(mark.id, prefs.ensureDeviceId())
                // Order matters: a repeat report reads as already reported even if the mark was
                // removed.
                when {
                    result.already -> t["mark_already_reported"]
                    result.removed -> t["mark_removed"]
                    else -> t.f("mark_reported", result.reportCount, REPORTS_TO_REMOVE)
                }
            } catch (e: Exception) {
                t["mark_report_failed"]
            }
            loadMarks(loc.latitude ?: mark.lat, loc.longitude ?: mark.lon)
        }
    }

    // A tap places a chosen mark kind first; otherwise it adds a waypoint in Free mode only.
    fun onMapTap(p: GeoPoint) {
        // Copied to a local val so the state value cannot change between the null check and the
        // call.
        val kind = placingKind
        if (kind != null) {
            // A comma is accepted as the decimal sign, so "4,5" gives 4.5; blank or unparsable
            // text gives a null depth.
            addMark(kind, p.latitude, p.longitude, markDepth.replace(',', '.').toDoubleOrNull())
        } else if (free) {
            // Goes through saveWaypoints, so the new point is stored at once.
            saveWaypoints(waypoints + Waypoint(p.latitude, p.longitude))
            // Reads waypoints after the write above, so the count includes the new point; the
            // third tap reports 3.
            hint = t.f("hint_wp_added", waypoints.size)
        } else {
            hint = t["hint_press_free_first"]
        }
    }

    // Each fix is recorded, moves the map in Follow mode and advances the active waypoint once
    // the boat is near it. The marks are listed at the first fix.
    LaunchedEffect(loc) {
        // Fixes without both coordinates are ignored entirely, including by the recorder.
        val lat = loc.latitude ?: return@LaunchedEffect
        val lon = loc.longitude ?: return@LaunchedEffect
        // speedKnots is divided by msToKnots(1.0), which undoes that conversion factor before the
        // speed goes to ingest as a Float.
        recorder.ingest(
            lat,
            lon,
            (loc.speedKnots / GeoMath.msToKnots(1.0)).toFloat(),
            loc.courseDegrees.toFloat(),
            loc.accuracyMeters.toFloat(),
        )
        // Follow recentres on every fix; Free or a manual pan leave the map where it is.
        if (follow) mapViewState.value?.controller?.setCenter(GeoPoint(lat, lon))
        // getOrNull returns null for an empty route, so nothing advances then.
        val active = waypoints.getOrNull(activeIndex)
        // Never moves past the last waypoint, so the final one stays active after arrival.
        if (active != null && activeIndex < waypoints.lastIndex &&
            GeoMath.distanceMeters(lat, lon, active.lat, active.lon) <= ARRIVAL_METERS
        ) {
            // Moves on at most one waypoint per fix: 25 m from WP 1 of 3 makes WP 2 active.
            activeIndex += 1
        }
    }

    // Keyed on hasFix, so marks reload each time a lost fix comes back, not only at the first one.
    LaunchedEffect(loc.hasFix) {
        if (loc.hasFix) loadMarks(loc.latitude ?: return@LaunchedEffect, loc.longitude ?: return@LaunchedEffect)
    }

    ScreenScaffold(title = t["navigate_title"], onBack = onBack) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
        ) {
            // factory runs once; update reruns when the state it reads changes and rebuilds the
            // route, waypoints, marks and boat.
            AndroidView(
                factory = { ctx ->
                    MapView(ctx).apply {
                        // Created once with zoom 15; the map is centred only if a position is
                        // already known, and Follow recentres it later otherwise.
                        setTileSource(SafeSailTileSource.BASE_MAP)
                        setMultiTouchControls(true)
                        controller.setZoom(15.0)
                        loc.latitude?.let { lat ->
                            loc.longitude?.let { lon -> controller.setCenter(GeoPoint(lat, lon)) }
                        }
                        // Publishes the view to centerOnBoat and the fix effect.
                        mapViewState.value = this
                        // At the bottom, so marker taps are handled first and the rest of the map
                        // falls through to here.
                        overlays.add(
                            0,
                            MapEventsOverlay(
                                object : MapEventsReceiver {
                                    // Returning true consumes the tap once onMapTap has handled
                                    // it.
                                    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                                        onMapTap(p)
                                        return true
                                    }

                                    // Long presses are not handled, and returning false passes
                                    // them on to other overlays.
                                    override fun longPressHelper(p: GeoPoint?): Boolean = false
                                },
                            ),
                        )
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                update = { map ->
                    mapViewState.value = map
                    setSeaOverlay(map, seaOn)
                    refreshNavigateMap(
                        map,
                        context,
                        loc,
                        vesselName.ifBlank { t["vessel"] },
                        waypoints,
                        activeIndex,
                        marks,
                    ) { selectedMark = it }
                },
            )

            // Takes the other half of the height (weight 1f beside the map's 1f) and scrolls on
            // its own.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Color.Black)
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Hidden while the hint is null, for instance after cancelling a mark placement.
                hint?.let { Text(it, color = SafeSailWhite, fontSize = 13.sp) }

                RoutePanel(loc, waypoints, activeIndex)

                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Follow turns Free off and recentres at once instead of waiting for the next
                    // fix.
                    ModeButton(t.follow, follow, Modifier.weight(1f)) {
                        follow = true
                        free = false
                        centerOnBoat()
                    }
                    // Never shown as selected; it recentres once and leaves the mode unchanged.
                    ModeButton(t.center, false, Modifier.weight(1f)) { centerOnBoat() }
                    // Turning Free off does not turn Follow back on, so the map stays put until
                    // Follow is pressed.
                    ModeButton(t.free, free, Modifier.weight(1f)) {
                        free = !free
                        if (free) follow = false
                        hint = if (free) t["hint_tap_map"] else t["hint_press_free"]
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Goes through saveWaypoints, so the shorter route is stored and activeIndex
                    // is clamped.
                    ModeButton(t.undo, false, Modifier.weight(1f)) {
                        if (waypoints.isNotEmpty()) saveWaypoints(waypoints.dropLast(1))
                    }
                    // Writes state directly and clears the stored route instead of saving an empty
                    // list.
                    ModeButton(t.clear, false, Modifier.weight(1f)) {
                        waypoints = emptyList()
                        activeIndex = 0
                        prefs.clearMapWaypoints()
                        hint = t["hint_marks_cleared"]
                    }
                    ModeButton(if (seaOn) t["sea_on"] else t["sea"], seaOn, Modifier.weight(1f)) {
                        // The update lambda reads seaOn and adds or removes the sea layer.
                        seaOn = !seaOn
                    }
                }

                Button(
                    onClick = {
                        if (recState.isRecording) {
                            recorder.stop()
                            // Reads the recorder's current state instead of recState, which holds
                            // the value from the last recomposition.
                            if (recorder.state.value.points.size < 2) {
                                // A track with fewer than 2 points is dropped without a dialog.
                                recorder.clear()
                                hint = t["hint_few_points"]
                            } else {
                                // The duration is taken when recording stops, and the save dialog
                                // uses this stored value.
                                trackDurationSec = recorder.elapsedSeconds()
                                // Default name from the local clock as year-month-day hour:minute;
                                // Locale.US keeps the digits ASCII.
                                trackName = "Track " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
                                showSaveTrack = true
                            }
                        } else {
                            recorder.start()
                            hint = t["hint_recording"]
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (recState.isRecording) Color.Red else Color(0xFF4CAF50),
                    ),
                ) {
                    Text(
                        if (recState.isRecording) t["stop_rec"] else t["rec_track"],
                        fontWeight = FontWeight.Bold,
                    )
                }

                Row {
                    Text(
                        t["community_marks"],
                        modifier = Modifier.weight(1f),
                        color = SafeSailWhite,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Shows the count or failure text set by loadMarks.
                    marksStatus?.let { Text(it, color = SafeSailGray, fontSize = 13.sp) }
                }
                // While a kind waits for its map tap, the same button cancels it.
                OutlinedButton(
                    onClick = {
                        if (placingKind != null) {
                            // A second press while a kind is waiting cancels the placement and
                            // clears its prompt.
                            placingKind = null
                            hint = null
                        } else {
                            // The depth warning resets on every opening, but the note and depth
                            // text typed last time stay.
                            depthInvalid = false
                            showAddMark = true
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        if (placingKind != null) t.cancel else t["mark_add"],
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }

    // An empty onDismissRequest means an outside tap or Back cannot close it, so the user must
    // pick Save or Discard, and both clear the recorder.
    if (showSaveTrack) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text(t["save_track"]) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(t["give_track_name"])
                    DarkField(value = trackName, onValueChange = { trackName = it }, placeholder = t.untitled)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showSaveTrack = false
                        val name = trackName.trim().ifBlank { t.untitled }
                        val entity = TrackEntity(
                            UUID.randomUUID().toString(),
                            name,
                            System.currentTimeMillis(),
                            trackPointsJson(recorder),
                            recorder.distanceNm(),
                            trackDurationSec,
                        )
                        recorder.clear()
                        scope.launch {
                            // The JSON, distance and recorder clear all happen before this launch,
                            // so the entity holds the finished track; the hint is set after upsert
                            // returns.
                            SafeSailApplication.instance.database.trackDao().upsert(entity)
                            hint = t.f("hint_track_saved", name)
                        }
                    },
                ) { Text(t.save) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showSaveTrack = false
                        recorder.clear()
                        hint = t["hint_rec_stopped"]
                    },
                ) { Text(t.discard) }
            },
        )
    }

    if (showAddMark) {
        // Closing it with Cancel or an outside tap leaves any placement that was already pending.
        AlertDialog(
            onDismissRequest = { showAddMark = false },
            title = { Text(t["mark_add_title"]) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(t["mark_add_hint"], fontSize = 13.sp)
                    DarkField(value = markNote, onValueChange = { markNote = it }, placeholder = t["mark_note"])
                    DarkField(
                        value = markDepth,
                        onValueChange = {
                            markDepth = it
                            depthInvalid = false
                        },
                        placeholder = t["mark_depth_m"],
                    )
                    // Swaps the depth help line for the red error text while depthInvalid is set.
                    Text(
                        if (depthInvalid) t["mark_depth_invalid"] else t["mark_depth_only"],
                        color = if (depthInvalid) Color.Red else SafeSailGray,
                        fontSize = 12.sp,
                    )
                    Text(t["mark_tap_to_place"], fontSize = 13.sp)
                    // A kind closes the dialog and waits for the map tap; Depth needs a valid depth.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One button per MapHazardKind entry, labelled with the key built from
                        // kind.api.
                        MapHazardKind.entries.forEach { kind ->
                            OutlinedButton(
                                onClick = {
                                    val depth = markDepth.replace(',', '.').toDoubleOrNull()
                                    if (kind == MapHazardKind.DEPTH && (depth == null || depth <= 0.0)) {
                                        // "0", "-2" or "abc" stop a Depth mark here with the
                                        // dialog still open; other kinds accept any depth text.
                                        depthInvalid = true
                                    } else {
                                        showAddMark = false
                                        placingKind = kind
                                        // The prompt stays until the tap places the mark or the
                                        // Cancel button clears it.
                                        hint = t.f("mark_place_kind", t["mark_kind_${kind.api}"])
                                    }
                                },
                                contentPadding = PaddingValues(horizontal = 10.dp),
                            ) { Text(t["mark_kind_${kind.api}"], fontSize = 12.sp) }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showAddMark = false
                        addMark(MapHazardKind.HAZARD, loc.latitude ?: return@TextButton, loc.longitude ?: return@TextButton, null)
                    },
                    enabled = loc.hasFix,
                ) { Text(t["mark_at_gps_hazard"]) }
            },
            dismissButton = {
                TextButton(onClick = { showAddMark = false }) { Text(t.cancel) }
            },
        )
    }

    // Shown whenever a mark marker was tapped; reporting or OK clears selectedMark and closes it.
    selectedMark?.let { mark ->
        AlertDialog(
            onDismissRequest = { selectedMark = null },
            title = { Text(mark.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    mark.note?.takeIf { it.isNotBlank() }?.let { Text(it) }
                    // One decimal in Locale.US, so 3.456 shows as "3.5".
                    mark.depthM?.let { Text(t.f("mark_detail_depth", String.format(Locale.US, "%.1f", it))) }
                    // Gives the current report count beside the removal threshold of 3.
                    Text(t.f("mark_detail_reports", mark.reportCount, REPORTS_TO_REMOVE))
                    mark.vesselName?.takeIf { it.isNotBlank() }?.let { Text(t.f("mark_detail_by", it)) }
                    Text(t["mark_report_hint"], fontSize = 12.sp, color = SafeSailGray)
                }
            },
            confirmButton = {
                TextButton(onClick = { reportMark(mark) }) { Text(t["mark_report_false"]) }
            },
            dismissButton = {
                TextButton(onClick = { selectedMark = null }) { Text(t.ok) }
            },
        )
    }
}

/** Active waypoint with bearing, distance and the steer hint, then the next one; or no route. */
@Composable
private fun RoutePanel(loc: LocationState, waypoints: List<Waypoint>, activeIndex: Int) {
    // Reads only what it is passed and keeps no state; with no position it shows the header and
    // the next-waypoint line only.
    val t = LocalAppStrings.current
    // getOrNull turns an empty route or an out-of-range index into the no-route text.
    val active = waypoints.getOrNull(activeIndex)
    if (active == null) {
        Text(t["no_route_tap"], color = SafeSailGray, fontSize = 13.sp)
        return
    }
    val lat = loc.latitude
    val lon = loc.longitude
    // Waypoints are numbered from 1, so activeIndex 0 shows as WP 1.
    Text(
        "${t["active_wp"]}: WP ${activeIndex + 1}",
        color = Color(0xFFFF9800),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
    if (lat != null && lon != null) {
        val bearing = GeoMath.initialBearing(lat, lon, active.lat, active.lon)
        val distNm = GeoMath.metersToNm(GeoMath.distanceMeters(lat, lon, active.lat, active.lon))
        // %03d pads to three digits, and % 360 turns a bearing that rounds up to 360 into "000".
        Text(
            String.format(
                Locale.US,
                "%s %03d° · %s %03d° · %.2f NM",
                t["nav_steer"],
                bearing.roundToInt() % 360,
                t["nav_cog"],
                loc.courseDegrees.roundToInt() % 360,
                distNm,
            ),
            color = SafeSailWhite,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
        )
        // The turn is the bearing less the COG, brought into -180..180.
        val turn = ((bearing - loc.courseDegrees + 540.0) % 360.0) - 180.0
        // Worked example: bearing 10 and COG 350 give (10 - 350 + 540) % 360 - 180 = 20, a right
        // turn of 20; bearing 350 and COG 10 give -20, a left turn.
        Text(
            when {
                // Checked first: below 1 kn the hint gives the bearing to steer whatever the turn
                // is.
                loc.speedKnots < MOVING_KNOTS -> t.f("nav_steer_to", bearing.roundToInt() % 360)
                // Anything within 10 degrees either side counts as holding course.
                abs(turn) <= HOLD_DEGREES -> t["nav_hold_course"]
                turn < 0 -> t.f("nav_turn_left", abs(turn).roundToInt())
                else -> t.f("nav_turn_right", turn.roundToInt())
            },
            color = Color(0xFFFFEB3B),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    // The next waypoint's 1-based number is activeIndex + 2, so activeIndex 0 announces WP 2.
    Text(
        if (activeIndex < waypoints.lastIndex) t.f("nav_next_wp", activeIndex + 2) else t["nav_last_wp"],
        color = SafeSailGray,
        fontSize = 13.sp,
    )
}

/**
 * Shared panel button: selected fills it with the highlight colour, and long labels end in an
 * ellipsis on one line.
 */
@Composable
private fun ModeButton(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        contentPadding = PaddingValues(horizontal = 6.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) Color(0xFF0277BD) else Color.Transparent,
            contentColor = SafeSailWhite,
        ),
    ) {
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
    }
}

/** Points as TrackDetailScreen reads them: "lat" and "lon", with time, speed and course. */
private fun trackPointsJson(recorder: TrackRecorder): String =
    Gson().toJson(
        recorder.state.value.points.map { p ->
            mapOf(
                "lat" to p.lat,
                "lon" to p.lon,
                "t" to (p.timestampMillis / 1000.0),
                "sog" to p.speedKn,
                "cog" to p.courseDeg,
            )
        },
    )

/** The OpenSeaMap overlay sits above the base map while Sea is on; switched off, its tiles are let go. */
private fun setSeaOverlay(map: MapView, on: Boolean) {
    // Every TilesOverlay in the overlay list is treated as the sea layer.
    val current = map.overlays.filterIsInstance<TilesOverlay>()
    // Adds the layer only when none is present, so repeated updates while Sea is on never stack
    // copies.
    if (on && current.isEmpty()) {
        val sea = TilesOverlay(MapTileProviderBasic(map.context, SafeSailTileSource.OPEN_SEAMAP), map.context)
        // Transparent loading colours keep tiles that have not loaded yet from hiding the base
        // map.
        sea.loadingBackgroundColor = android.graphics.Color.TRANSPARENT
        sea.loadingLineColor = android.graphics.Color.TRANSPARENT
        // Index 0 draws it first, so the route and markers added later appear above it.
        map.overlays.add(0, sea)
    } else if (!on) {
        current.forEach {
            map.overlays.remove(it)
            // onDetach lets the removed layer release its tile provider.
            it.onDetach(map)
        }
    }
    map.invalidate()
}

/**
 * Called on every AndroidView update. It clears and redraws the route, marks, waypoints and boat
 * from the given state, and map taps on a mark go to onMarkTap.
 */
private fun refreshNavigateMap(
    map: MapView,
    context: Context,
    loc: LocationState,
    boatLabel: String,
    waypoints: List<Waypoint>,
    activeIndex: Int,
    marks: List<MapHazard>,
    onMarkTap: (MapHazard) -> Unit,
) {
    // Only drawings are rebuilt; the sea tiles and the tap catcher stay.
    map.overlays.removeAll { it is Marker || it is Polyline }
    // The boat point exists only when both coordinates are known.
    val boat = loc.latitude?.let { lat -> loc.longitude?.let { lon -> GeoPoint(lat, lon) } }

    // The route runs from the boat through the waypoints still ahead.
    val route = listOfNotNull(boat) + waypoints.drop(activeIndex).map { GeoPoint(it.lat, it.lon) }
    // A line needs two points: with no fix and one waypoint ahead, nothing is drawn.
    if (route.size >= 2) {
        map.overlays.add(
            Polyline().apply {
                outlinePaint.color = android.graphics.Color.rgb(0xFF, 0x98, 0x00)
                outlinePaint.strokeWidth = 6f
                outlinePaint.isAntiAlias = true
                setPoints(route)
                // A tap on the line falls through to the map.
                setOnClickListener { _, _, _ -> false }
            },
        )
    }

    // Marks go in before waypoints and the boat, so those draw on top of them.
    marks.forEach { mark ->
        map.overlays.add(
            Marker(map).apply {
                position = GeoPoint(mark.lat, mark.lon)
                title = mark.title
                icon = MapMarkerIcons.communityMark(context, mark.kind.api, mark.depthM)
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                // Returning true keeps the tap from reaching the map, so it neither adds a
                // waypoint nor places a mark.
                setOnMarkerClickListener { _, _ ->
                    onMarkTap(mark)
                    true
                }
            },
        )
    }

    waypoints.forEachIndexed { i, wp ->
        map.overlays.add(
            Marker(map).apply {
                position = GeoPoint(wp.lat, wp.lon)
                title = "WP ${i + 1}"
                // Only the waypoint at activeIndex gets the active icon.
                icon = MapMarkerIcons.orangeWaypoint(context, active = i == activeIndex)
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                // Taps on a waypoint are consumed with no action, so tapping one in Free mode adds
                // no point on top of it.
                setOnMarkerClickListener { _, _ -> true }
            },
        )
    }

    if (boat != null) {
        map.overlays.add(
            Marker(map).apply {
                position = boat
                title = boatLabel
                icon = MapMarkerIcons.boatWithName(context, boatLabel, true)
                // The bottom anchor puts the labelled boat icon just above the boat's position.
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                setOnMarkerClickListener { _, _ -> true }
            },
        )
    }
    // Redraws once after all overlays are replaced.
    map.invalidate()
}
