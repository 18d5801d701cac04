/*
 * Shows an anchor-alarm screen: a map over a black control panel that lets the user place an
 * anchor centre, pick a swing radius, start or stop monitoring and save the recorded path as a
 * track. Location updates come from SafeSailLocationManager's state flow and are forwarded to
 * AnchorAlarmManager, whose state flow drives both the Compose controls and the osmdroid overlays.
 * The MapView is held in a MutableState. Every redraw goes through refreshAnchorMap, which
 * rebuilds all markers and lines from scratch and then moves the tap-catching events overlay to
 * the end of the overlay list. When monitoring stops, the path snapshot is serialised to JSON and
 * upserted as a TrackEntity.
 */
package com.example.safesail.ui.anchor

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import com.example.safesail.i18n.AppStrings
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.location.LocationState
import com.example.safesail.location.SafeSailLocationManager
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.map.MapMarkerIcons
import com.example.safesail.ui.map.SafeSailTileSource
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite
import com.example.safesail.util.GeoMath
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/**
 * Entry composable. The remembered AnchorAlarmManager lives as long as this composition, and its
 * onExitScreen is called when the composition is disposed.
 */
@Composable
fun AnchorAlarmScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val t = LocalAppStrings.current
    val locationManager = SafeSailLocationManager.get(context)
    val loc by locationManager.state.collectAsState()
    // Built once per composition with the application context, so the manager does not hold the
    // Activity context.
    val anchor = remember { AnchorAlarmManager(context.applicationContext) }
    val anchorState by anchor.state.collectAsState()
    val prefs = SafeSailApplication.instance.preferences
    val vesselName = prefs.communityVesselName
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }
    // Stays null until the AndroidView factory runs, so refreshAnchor and zoomToLocation do
    // nothing before the map exists.
    val mapViewState = remember { mutableStateOf<MapView?>(null) }
    // Ensures the camera jumps to the user only on the first fix of this composition. Later fixes
    // leave the user's panning alone.
    var didZoomToMe by remember { mutableStateOf(false) }
    // One-off message set after a path is saved. It is shown only while not monitoring.
    var statusHint by remember { mutableStateOf<String?>(null) }

    // Location starts if either location permission, or even only the notification permission, was
    // granted, because any true value in the result map counts.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        if (granted.values.any { it }) locationManager.start()
    }

    // Runs once on first composition. It starts location directly when permission already exists
    // and otherwise asks for fine, coarse and notification permissions together.
    LaunchedEffect(Unit) {
        if (locationManager.hasPermission()) {
            locationManager.start()
        } else {
            permissionLauncher.launch(
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.POST_NOTIFICATIONS,
                ),
            )
        }
    }

    DisposableEffect(Unit) {
        // Hands the location manager to the anchor manager on leave, so the anchor side decides
        // what happens to location updates after the screen closes.
        onDispose { anchor.onExitScreen(locationManager) }
    }

    // Restarts on every change in latitude or longitude. Each fix is given to the anchor manager
    // first, so distance and path state are updated before the map redraw at the end.
    LaunchedEffect(loc.latitude, loc.longitude) {
        anchor.onLocation(loc)
        loc.latitude?.let { lat ->
            loc.longitude?.let { lon ->
                if (anchor.state.value.centerLat == null) {
                    anchor.setCenter(lat, lon)
                }
                if (!didZoomToMe) {
                    zoomToLocation(anchorState, mapViewState, lat, lon)
                    didZoomToMe = true
                }
            }
        }
        refreshAnchor(mapViewState, context, anchor, vesselName, loc)
    }

    // Redraws the map when anchor state changes. The path is keyed by its size, so a new point
    // triggers a redraw but an in-place change to a point with the same count does not.
    LaunchedEffect(
        anchorState.centerLat,
        anchorState.centerLon,
        anchorState.radiusMeters,
        anchorState.pathPoints.size,
        anchorState.isMonitoring,
        vesselName,
    ) {
        refreshAnchor(mapViewState, context, anchor, vesselName, loc)
    }

    ScreenScaffold(
        title = t.anchorAlarm,
        onBack = onBack,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Wraps an osmdroid MapView. The factory runs once to create and configure it; update
            // runs on recomposition and redraws from the composed anchorState.
            AndroidView(
                factory = { ctx ->
                    MapView(ctx).apply {
                        setTileSource(SafeSailTileSource.BASE_MAP)
                        setMultiTouchControls(true)
                        // Fixed starting zoom. It is replaced by zoomForRadius once zoomToLocation
                        // runs.
                        controller.setZoom(18.0)
                        loc.latitude?.let { lat ->
                            loc.longitude?.let { lon -> controller.setCenter(GeoPoint(lat, lon)) }
                        }
                        mapViewState.value = this
                        // Inserted at index 0 so it exists before any drawing. refreshAnchorMap
                        // later moves it to the end of the list.
                        overlays.add(
                            0,
                            MapEventsOverlay(
                                object : MapEventsReceiver {
                                    // A tap moves the anchor centre only while not monitoring.
                                    // Returning false during monitoring lets osmdroid pass the tap
                                    // on to other overlays.
                                    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                                        if (anchor.state.value.isMonitoring) return false
                                        anchor.setCenter(p.latitude, p.longitude)
                                        if (anchor.state.value.isMonitoring) {
                                            anchor.onLocation(loc)
                                        }
                                        // Redraws immediately instead of waiting for
                                        // recomposition, so the new centre appears on the tap
                                        // itself.
                                        refreshAnchor(mapViewState, context, anchor, vesselName, loc)
                                        return true
                                    }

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
                    refreshAnchorMap(
                        map,
                        context,
                        anchorState,
                        loc.latitude,
                        loc.longitude,
                        vesselName,
                    )
                },
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Instruction line. The order of checks matters: no centre beats not
                    // monitoring, which beats outside. Example: a centre is set but monitoring is
                    // off, so the line shows the ready text.
                    Text(
                        text = when {
                            anchorState.centerLat == null -> {
                                t.get("anchor_tap")
                            }

                            !anchorState.isMonitoring -> {
                                t.get("anchor_ready")
                            }

                            anchorState.isOutside -> {
                                t.get("anchor_outside_msg")
                            }

                            else -> {
                                t.get("anchor_monitoring")
                            }
                        },
                        modifier = Modifier.weight(1f),
                        color = SafeSailWhite.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    StatusPill(anchorState)
                }

                // Shown only while recording or when a stopped path is still held.
                if (anchorState.isMonitoring || anchorState.pathPoints.isNotEmpty()) {
                    Text(
                        text = when {
                            anchorState.isMonitoring -> {
                                t.f("anchor_path_recording", anchorState.pathPoints.size)
                            }

                            // After stopping, a save message replaces the point count until it is
                            // cleared by Start or Clear.
                            statusHint != null -> {
                                statusHint!!
                            }

                            else -> {
                                t.f("anchor_path_recording", anchorState.pathPoints.size)
                            }
                        },
                        color = Color(0xFFFFEB3B),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Centre-on-me. It moves the anchor to the current fix only when not
                    // monitoring, but always recentres the camera. Without a fix it does nothing.
                    OutlinedButton(
                        onClick = {
                            loc.latitude?.let { lat ->
                                loc.longitude?.let { lon ->
                                    if (!anchorState.isMonitoring) {
                                        anchor.setCenter(lat, lon)
                                    }
                                    zoomToLocation(anchorState, mapViewState, lat, lon)
                                    refreshAnchor(mapViewState, context, anchor, vesselName, loc)
                                }
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) {
                        Text(
                            text = t.get("center_me"),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Frames the anchor area. It uses the anchor centre and falls back to the
                    // current fix, and does nothing if neither is known. The zoom comes from the
                    // current radius.
                    OutlinedButton(
                        onClick = {
                            val lat = anchorState.centerLat ?: loc.latitude ?: return@OutlinedButton
                            val lon = anchorState.centerLon ?: loc.longitude ?: return@OutlinedButton
                            zoomToLocation(
                                anchorState,
                                mapViewState,
                                lat,
                                lon,
                                anchorState.radiusMeters,
                            )
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) {
                        Text(
                            text = t.get("center"),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = t.get("radius"),
                        modifier = Modifier.weight(1f),
                        color = SafeSailWhite,
                        fontSize = 13.sp,
                    )
                    // The radius is truncated toward zero for display, so 12.9 shows as "12 m".
                    Text(
                        text = "${anchorState.radiusMeters.toInt()} m",
                        color = SafeSailWhite.copy(alpha = 0.85f),
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }

                // The slider covers 5 to 40 m. With 34 steps it has 36 stop positions, one per
                // whole metre. A stored radius outside this range is shown clamped but is not
                // written back until the user drags.
                Slider(
                    value = anchorState.radiusMeters.toFloat().coerceIn(5f, 40f),
                    onValueChange = {
                        if (!anchorState.isMonitoring) {
                            anchor.setRadius(it.toDouble())
                            refreshAnchor(mapViewState, context, anchor, vesselName, loc)
                        }
                    },
                    enabled = !anchorState.isMonitoring,
                    valueRange = 5f..40f,
                    steps = 34,
                    colors = SliderDefaults.colors(
                        thumbColor = SafeSailWhite,
                        activeTrackColor = SafeSailWhite,
                    ),
                )

                // Start/stop toggle, with the action chosen by the composed isMonitoring. Stopping
                // takes the path snapshot that stopMonitoring returns and saves it asynchronously.
                Button(
                    onClick = {
                        if (anchorState.isMonitoring) {
                            val pathSnapshot = anchor.stopMonitoring()
                            saveAnchorPath(
                                anchor,
                                gson,
                                scope,
                                t,
                                { statusHint = it },
                                pathSnapshot,
                            )
                            refreshAnchor(mapViewState, context, anchor, vesselName, loc)
                        } else {
                            // If no centre was ever set, the current fix becomes the centre before
                            // starting. If there is also no fix, monitoring starts with no centre.
                            if (anchorState.centerLat == null) {
                                loc.latitude?.let { lat ->
                                    loc.longitude?.let { lon -> anchor.setCenter(lat, lon) }
                                }
                            }
                            anchor.startMonitoring()
                            // Gives the manager the latest fix right away, so the inside/outside
                            // status does not wait for the next location update.
                            anchor.onLocation(loc)
                            statusHint = null
                            refreshAnchor(mapViewState, context, anchor, vesselName, loc)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (anchorState.isMonitoring) {
                            Color.Red
                        } else {
                            Color(0xFF4CAF50)
                        },
                    ),
                ) {
                    Text(
                        text = when {
                            // Both monitoring branches show the same stop label. Only the
                            // not-monitoring case differs.
                            !anchorState.isMonitoring -> {
                                t.get("start")
                            }

                            anchorState.isOutside -> {
                                t.get("stop")
                            }

                            else -> {
                                t.get("stop")
                            }
                        },
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Clearing is offered only after stopping, so a path that is still being recorded
                // cannot be wiped.
                if (!anchorState.isMonitoring && anchorState.pathPoints.isNotEmpty()) {
                    OutlinedButton(
                        onClick = {
                            anchor.clearPath()
                            statusHint = null
                            refreshAnchor(mapViewState, context, anchor, vesselName, loc)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            text = t.get("anchor_path_clear"),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        text = t.get("distance"),
                        modifier = Modifier.weight(1f),
                        color = SafeSailGray,
                        fontSize = 12.sp,
                    )
                    // The last measured distance, truncated to whole metres.
                    Text(
                        text = "${anchorState.lastDistanceMeters.toInt()} m",
                        color = SafeSailGray,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

/**
 * Small rounded badge showing the alarm state. Checks run in the same order as the instruction
 * text: not monitoring is idle whatever isOutside says, then outside in red, else inside in green.
 */
@Composable
private fun StatusPill(state: AnchorAlarmState) {
    val t = LocalAppStrings.current
    val text: String
    val color: Color
    when {
        !state.isMonitoring -> {
            text = t.get("idle")
            color = SafeSailGray
        }

        state.isOutside -> {
            text = t.get("outside")
            color = Color.Red
        }

        else -> {
            text = t.get("inside")
            color = Color(0xFF4CAF50)
        }
    }
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Redraws from the manager's live state, not a composed snapshot, so callbacks see changes made
 * earlier in the same handler. Does nothing until the MapView exists.
 */
private fun refreshAnchor(
    mapViewState: MutableState<MapView?>,
    context: Context,
    anchor: AnchorAlarmManager,
    vesselName: String,
    loc: LocationState,
) {
    val map = mapViewState.value ?: return
    refreshAnchorMap(
        map,
        context,
        anchor.state.value,
        loc.latitude,
        loc.longitude,
        vesselName,
    )
}

/**
 * Saves a recorded anchor path as a track. Paths with fewer than two points are dropped silently
 * and no hint is shown.
 */
private fun saveAnchorPath(
    anchor: AnchorAlarmManager,
    gson: Gson,
    scope: kotlinx.coroutines.CoroutineScope,
    t: AppStrings,
    setHint: (String?) -> Unit,
    points: List<AnchorPathPoint>,
) {
    if (points.size < 2) return
    val lengthM = anchor.pathDistanceMeters(points)
    val durationSec = anchor.pathDurationSec(points)
    // The name uses the device's local time, formatted with fixed US locale digits, e.g. "Anchor
    // 2024-05-01 21:30" style.
    val name = "Anchor " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
    // Each point becomes a map of numbers. Time is converted from milliseconds to seconds, e.g.
    // 1500 ms becomes 1.5, and the outside flag is stored as 1.0 or 0.0.
    val dto = points.map { p ->
        mapOf(
            "lat" to p.lat,
            "lon" to p.lon,
            "t" to (p.timestampMillis / 1000.0),
            "sog" to p.speedKn,
            "outside" to if (p.outside) 1.0 else 0.0,
        )
    }
    // Fields are passed by position: a fresh random id, the name, the creation time in epoch
    // millis, the JSON points, the length converted from metres to nautical miles, and the
    // duration in seconds.
    val entity = TrackEntity(
        UUID.randomUUID().toString(),
        name,
        System.currentTimeMillis(),
        gson.toJson(dto),
        GeoMath.metersToNm(lengthM),
        durationSec,
    )
    // The database write runs in the composition's coroutine scope, which Compose cancels when the
    // screen leaves composition. The hint is set only after the upsert completes, and reports the
    // point count and the length in metres.
    scope.launch {
        SafeSailApplication.instance.database.trackDao().upsert(entity)
        setHint(t.f("anchor_path_saved", points.size, lengthM))
    }
}

/**
 * Centres the camera on a point and sets the zoom from a radius, which defaults to the current
 * anchor radius. Does nothing before the MapView exists.
 */
private fun zoomToLocation(
    anchorState: AnchorAlarmState,
    mapViewState: MutableState<MapView?>,
    lat: Double,
    lon: Double,
    radiusMeters: Double = anchorState.radiusMeters,
) {
    val map = mapViewState.value ?: return
    val geo = GeoPoint(lat, lon)
    map.controller.setCenter(geo)
    map.controller.setZoom(zoomForRadius(radiusMeters))
}

/**
 * Rebuilds every drawn element from the given state and position, then invalidates the map. The
 * same call must produce the full picture, because everything drawn before is removed first.
 */
private fun refreshAnchorMap(
    map: MapView,
    context: Context,
    state: AnchorAlarmState,
    lat: Double?,
    lon: Double?,
    vesselName: String,
) {
    val overlays = map.overlays
    // Clears everything this function adds, including the anchor marker, while tile and events
    // overlays remain.
    overlays.removeAll { it is Marker || it is Polygon || it is Polyline }

    // Anchor ring + radius + track polylines (yellow / red when outside).
    val centerLat = state.centerLat ?: lat
    // Without an anchor centre, the ring is drawn around the current fix instead. With neither
    // known, no ring or anchor marker is drawn.
    val centerLon = state.centerLon ?: lon
    if (centerLat != null && centerLon != null) {
        val center = GeoPoint(centerLat, centerLon)
        // The drawn radius is never below the manager's minimum, even if the state holds a smaller
        // value.
        val ringPoints = Polygon.pointsAsCircle(center, state.radiusMeters.coerceAtLeast(AnchorAlarmManager.MIN_RADIUS_M))

        // Anchor area fill (cyan-ish, semi-transparent).
        val circle = Polygon(map).apply {
            points = ArrayList(ringPoints)
            fillPaint.color = android.graphics.Color.argb(70, 0, 200, 255)
            fillPaint.style = Paint.Style.FILL
            outlinePaint.color = android.graphics.Color.TRANSPARENT
            outlinePaint.strokeWidth = 0f
        }
        map.overlays.add(circle)

        // Thick radius ring on top.
        val ring = Polyline().apply {
            outlinePaint.color = android.graphics.Color.rgb(0x00, 0xE5, 0xFF)
            outlinePaint.strokeWidth = 8f
            outlinePaint.isAntiAlias = true
            outlinePaint.style = Paint.Style.STROKE
            // The circle points are closed by repeating the first point, so the stroked polyline
            // has no gap.
            setPoints(ArrayList(ringPoints + ringPoints.first()))
        }
        map.overlays.add(ring)

        val anchorMarker = Marker(map).apply {
            position = center
            title = "Anchor"
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            icon = ShapeDrawable(OvalShape()).apply {
                intrinsicWidth = 22
                intrinsicHeight = 22
                paint.color = android.graphics.Color.rgb(0x00, 0xE5, 0xFF)
            }
        }
        overlays.add(anchorMarker)
    }

    // Each consecutive pair of path points becomes its own segment, so colour can change along the
    // path. A segment turns red if either end was outside. Example: with three points and only the
    // last outside, the first segment is yellow and the second red.
    if (state.pathPoints.size >= 2) {
        for (i in 1 until state.pathPoints.size) {
            val a = state.pathPoints[i - 1]
            val b = state.pathPoints[i]
            val outside = a.outside || b.outside
            val color = if (outside) {
                android.graphics.Color.rgb(0xF8, 0x71, 0x71)
            } else {
                android.graphics.Color.rgb(0xFF, 0xEB, 0x3B)
            }
            val line = Polyline().apply {
                outlinePaint.color = color
                outlinePaint.strokeWidth = 7f
                outlinePaint.isAntiAlias = true
                setPoints(listOf(GeoPoint(a.lat, a.lon), GeoPoint(b.lat, b.lon)))
            }
            map.overlays.add(line)
        }
    }

    if (lat != null && lon != null) {
        // The boat marker uses the vessel name, or "ME" when the name is blank.
        val label = vesselName.ifBlank { "ME" }
        val marker = Marker(map).apply {
            position = GeoPoint(lat, lon)
            title = label
            icon = MapMarkerIcons.boatWithName(context, label, true)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            // Returning true consumes marker taps, so no info bubble opens.
            setOnMarkerClickListener { _, _ -> true }
        }
        map.overlays.add(marker)
    }

    // Keep tap catcher on top so center moves still work.
    overlays.filterIsInstance<MapEventsOverlay>().lastOrNull()?.let { events ->
        map.overlays.remove(events)
        // Removing and re-adding places the events overlay after the markers and lines just added.
        map.overlays.add(events)
    }
    map.invalidate()
}

/**
 * Smaller radii zoom in closer. For example, 10 m gives 19, 30 m gives 18, and anything above 40 m
 * gives 17, which the slider's range cannot reach.
 */
private fun zoomForRadius(radiusMeters: Double): Double = when {
    radiusMeters <= 15.0 -> 19.0
    radiusMeters <= 40.0 -> 18.0
    else -> 17.0
}
