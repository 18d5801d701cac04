/*
 * Drives a regatta screen that lets a boat join a race by code and then sail it with live
 * guidance. Before joining it shows a form with the race code, the TCC and a small map; once
 * joined it switches to a full-screen osmdroid map with a next-mark compass, a metrics HUD and a
 * standings list. A join passes input checks, a disclosure dialog and a chain of permission
 * launchers linked by the pendingJoinAfterPerms flag. performJoin then calls RaceService.join and
 * live and hands the outcome to a callback that fills the screen state and starts
 * RegattaTrackingService. While joined, a loop polls live data every five seconds, and each change
 * to marks, standings, position or follow mode rebuilds the map overlays through refreshRaceMap;
 * the active race code persists in AppPreferences, so reopening the screen rejoins that race.
 */
package com.example.safesail.ui.regatta

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.safesail.SafeSailApplication
import com.example.safesail.data.race.RaceMark
import com.example.safesail.data.race.RaceService
import com.example.safesail.data.race.RaceStanding
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.location.SafeSailLocationManager
import com.example.safesail.race.RegattaTrackingService
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.map.SafeSailTileSource
import com.example.safesail.ui.theme.SafeSailBlack
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite
import com.example.safesail.util.GeoMath
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.safesail.data.prefs.AppPreferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import com.example.safesail.i18n.AppLanguage
import com.example.safesail.i18n.AppStrings
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import com.example.safesail.ui.map.MapMarkerIcons
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.util.BoundingBox

/**
 * Keeps all race state in remembered Compose state. The two layouts, the permission launchers and
 * the effects below all read and write the same variables, so a join started from the form sets
 * joined and recomposes into the map layout.
 */
@Composable
fun RegattaScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    val app = SafeSailApplication.instance
    val prefs = app.preferences
    val lm = SafeSailLocationManager.get(context)
    // Each new location snapshot from the manager recomposes the screen, which refreshes bearing,
    // distance and the map keys below.
    val loc by lm.state.collectAsState()
    val service = remember { RaceService() }
    // The scope is tied to this composition, and performJoin launches into it, so leaving the
    // screen cancels a join request still in flight.
    val scope = rememberCoroutineScope()

    // Seeded from the persisted active race code, so a race joined in an earlier session is
    // prefilled here and, through joined below, rejoined.
    var code by remember { mutableStateOf(prefs.activeRaceCode) }
    // The TCC starts as the saved float turned into text, for example 1.0 becomes "1.0";
    // performJoin parses and clamps it later.
    var tccText by remember { mutableStateOf(prefs.raceTcc.toString()) }
    var raceName by remember { mutableStateOf<String?>(null) }
    var raceStatus by remember { mutableStateOf<String?>(null) }
    var marks by remember { mutableStateOf(emptyList<RaceMark>()) }
    var standings by remember { mutableStateOf(emptyList<RaceStanding>()) }
    var myStanding by remember { mutableStateOf<RaceStanding?>(null) }
    var statusMsg by remember { mutableStateOf<String?>(null) }
    // This is true at start only when a code was persisted. It picks the map layout at once and
    // triggers the rejoin in the first LaunchedEffect.
    var joined by remember { mutableStateOf(code.isNotBlank()) }

    // A plain state holder rather than a delegated var, because refreshRaceMap and the recenter
    // button need the view instance itself; whichever layout's factory ran last overwrites it.
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }
    var busy by remember { mutableStateOf(false) }
    var showDisclosure by remember { mutableStateOf(false) }
    // Set when the user accepts the disclosure and cleared by whichever launcher callback finally
    // joins or gives up. The callbacks check it, so a permission result that arrives with no join
    // pending starts nothing.
    var pendingJoinAfterPerms by remember { mutableStateOf(false) }
    // Follow mode starts on. Each successful join from the form and the recenter button turn it on
    // again.
    var followMe by remember { mutableStateOf(true) }
    var showStandings by remember { mutableStateOf(false) }

    // Calls inside RegattaScreen resolve to this local helper. Unlike the top-level hasFine it
    // accepts only fine location, so a grant of coarse location alone still leads to the
    // foreground prompt.
    fun hasFine(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // The checks run before any dialog: a blank code or an empty vessel name sets a message and
    // stops, and only valid input opens the disclosure.
    fun beginJoinFlow() {
        if (code.isBlank()) {
            statusMsg = strings.get("regatta_enter_code")
            return
        }
        if (prefs.communityVesselName.trim().isEmpty()) {
            statusMsg = strings.get("regatta_need_vessel")
            return
        }
        showDisclosure = true
    }

    // Stops tracking, clears the persisted code so the next visit does not rejoin, and resets the
    // race state. The typed code text is kept, so the form shows it again. Setting joined to false
    // switches the layout and ends the poll loop.
    fun doLeave() {
        RegattaTrackingService.stop(context)
        prefs.activeRaceCode = ""
        joined = false
        marks = emptyList()
        standings = emptyList()
        myStanding = null
        raceName = null
        raceStatus = null
        statusMsg = null
        showStandings = false
    }

    // Recomputed only when the marks or the own standing change, not on every location fix.
    val nextMark = remember(marks, myStanding) {
        resolveNextMark(marks, myStanding)
    }
    // Both stay null until the location manager has a fix; the bearing, the distance and the own
    // marker all depend on them.
    val myLat = loc.latitude
    val myLon = loc.longitude
    // A negative course means no course is known; fall back to north.
    val heading = loc.courseDegrees.takeIf { it >= 0.0 } ?: 0.0
    // The result is treated as degrees in 0..360 by the relative-bearing arithmetic and by the
    // formatted bearing text below.
    val bearing = if (myLat != null && myLon != null && nextMark != null) {
        GeoMath.initialBearing(myLat, myLon, nextMark.lat, nextMark.lon)
    } else null
    // Computed from the live fix when both a fix and a next mark exist. Otherwise it falls back to
    // the server's distNextM from the own standing, which can also be null; in that case the HUD
    // shows a dash.
    val distM = if (myLat != null && myLon != null && nextMark != null) {
        GeoMath.distanceMeters(myLat, myLon, nextMark.lat, nextMark.lon)
    } else myStanding?.distNextM
    // Bearing to the mark measured from the boat's heading, kept in 0..360 by adding 360 before
    // the remainder. Bearing 30 with heading 350 gives (30 − 350 + 360) % 360 = 40, so the mark is
    // 40° to starboard. The value drives both the compass rotation and turnHint.
    val relative = bearing?.let { (it - heading + 360.0) % 360.0 }

    // Last step of the permission chain. It joins only when a join is pending. Denial leaves the
    // form in place with regatta_need_bg.
    val backgroundLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (pendingJoinAfterPerms) {
            // Cleared before anything else, so the flag never outlives this result and a later
            // background prompt from another path cannot join a second time.
            pendingJoinAfterPerms = false
            if (granted) {
                // On success this path switches to the joined layout, turns follow on, copies the
                // race data, finds the own standing and starts tracking. On failure only the
                // message changes and the form stays in place.
                performJoin(context, code, tccText, prefs, service, scope, { busy = it }) {
                    s, name, status, mk, st, msg ->
                    if (s) {
                        joined = true
                        followMe = true
                        raceName = name
                        raceStatus = status
                        marks = mk
                        standings = st
                        // The device ids are compared ignoring case, so an id stored in lower case
                        // still matches a server entry written in upper case.
                        myStanding = st.find { it.deviceId.equals(prefs.ensureDeviceId(), true) }
                        // The tracking service starts only after a successful join, once every
                        // prompt in the chain has been answered.
                        RegattaTrackingService.start(context)
                        statusMsg = msg
                    } else {
                        statusMsg = msg
                    }
                }
            } else {
                statusMsg = strings.get("regatta_need_bg")
            }
        }
    }

    val foregroundLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        val ok = granted.values.any { it }
        if (ok) {
            // Location updates start as soon as any location access exists, even with no join
            // pending, so the map can show the boat.
            lm.start()
            if (pendingJoinAfterPerms) {
                // From Android 10 on, background location is a separate prompt, so the chain
                // continues to backgroundLauncher, which performs the join. On older releases
                // foreground access is enough and the join runs right here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                } else {
                    pendingJoinAfterPerms = false
                    performJoin(context, code, tccText, prefs, service, scope, { busy = it }) {
                        s, name, status, mk, st, msg ->
                        if (s) {
                            joined = true
                            followMe = true
                            raceName = name
                            raceStatus = status
                            marks = mk
                            standings = st
                            myStanding = st.find { it.deviceId.equals(prefs.ensureDeviceId(), true) }
                            RegattaTrackingService.start(context)
                            statusMsg = msg
                        } else {
                            statusMsg = msg
                        }
                    }
                }
            }
        } else {
            // A denial ends the chain quietly: the pending join is dropped and statusMsg keeps
            // whatever it held.
            pendingJoinAfterPerms = false
        }
    }

    // The callback ignores whether notifications were granted; the chain continues with location
    // either way.
    val notifyLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Only fine location counts here through the local helper, so a coarse-only grant goes
        // back to the foreground prompt.
        if (!hasFine(context)) {
            foregroundLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // With fine access already held on Android 10 or later, the chain goes straight to the
            // background prompt.
            backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else if (pendingJoinAfterPerms) {
            // Before Android 10 there is no background prompt, so the pending join runs directly.
            pendingJoinAfterPerms = false
            performJoin(context, code, tccText, prefs, service, scope, { busy = it }) {
                s, name, status, mk, st, msg ->
                if (s) {
                    joined = true
                    followMe = true
                    raceName = name
                    raceStatus = status
                    marks = mk
                    standings = st
                    myStanding = st.find { it.deviceId.equals(prefs.ensureDeviceId(), true) }
                    RegattaTrackingService.start(context)
                    statusMsg = msg
                } else {
                    statusMsg = msg
                }
            }
        }
    }

    // Runs once, when the screen first enters composition.
    LaunchedEffect(Unit) {
        // Location updates start here only if permission is already held; otherwise the foreground
        // launcher starts them after a grant.
        if (hasFine(context)) lm.start()
        // joined is true at this point only when a code was persisted, so this rejoins that race
        // with the stored code and TCC text. The rejoin refreshes the race data and restarts
        // tracking.
        if (joined && code.isNotBlank()) {
            performJoin(context, code, tccText, prefs, service, scope, { busy = it }) {
                s, name, status, mk, st, msg ->
                if (s) {
                    joined = true
                    raceName = name
                    raceStatus = status
                    marks = mk
                    standings = st
                    myStanding = st.find { it.deviceId.equals(prefs.ensureDeviceId(), true) }
                    RegattaTrackingService.start(context)
                    statusMsg = msg
                } else {
                    // A failed rejoin tears everything down the way doLeave does and clears the
                    // persisted code, so the form opens empty of race data. Unlike doLeave, it
                    // keeps the error message, which the form then shows.
                    RegattaTrackingService.stop(context)
                    prefs.activeRaceCode = ""
                    joined = false
                    marks = emptyList()
                    standings = emptyList()
                    myStanding = null
                    raceName = null
                    raceStatus = null
                    statusMsg = msg
                }
            }
        }
    }

    // Leaving the screen stops location updates only when no race is joined; while joined they are
    // left running. joined is read when the disposal happens, not when the effect was set up.
    DisposableEffect(Unit) {
        onDispose {
            if (!joined) lm.stop()
        }
    }

    // The loop restarts whenever joined or code changes and is cancelled when the screen leaves
    // composition, so at most one poll loop runs at a time.
    LaunchedEffect(joined, code) {
        if (!joined || code.isBlank()) return@LaunchedEffect
        // joined is read again on each pass, so after doLeave the loop stops at its next check.
        while (isActive && joined) {
            try {
                // Each poll replaces the name, status, marks and standings wholesale with the
                // server's snapshot.
                val live = service.live(code)
                raceName = live.race.name
                raceStatus = live.race.status
                marks = live.marks
                standings = live.standings
                myStanding = live.standings.find {
                    it.deviceId.equals(prefs.ensureDeviceId(), true)
                }
            } catch (e: Throwable) {
                // Leaving or closing the screen cancels the loop; that is no failed poll.
                if (e is CancellationException) throw e
                // Any other failure keeps the loop running. Only the message is stored, and the
                // next poll retries after the usual delay.
                statusMsg = e.message
            }
            // Five seconds pass between polls, also after a failed one, so during a server outage
            // the loop sends one request every five seconds.
            delay(5_000)
        }
    }

    // The keys cover every input of refreshRaceMap, so each new fix, poll result or follow toggle
    // rebuilds all overlays.
    LaunchedEffect(marks, standings, myLat, myLon, myStanding, nextMark, followMe, joined) {
        // Until a MapView exists there is nothing to draw; the next change to a key tries again.
        val map = mapViewRef.value ?: return@LaunchedEffect
        // Follow is passed as followMe && joined, so the small form map never tracks the boat.
        // With no marks it only centers on the fix.
        refreshRaceMap(
            map,
            context,
            marks,
            standings,
            myLat,
            myLon,
            prefs.communityVesselName,
            nextMark,
            followMe && joined,
        )
    }

    // The disclosure is shown before any permission prompt. Only its confirm button starts the
    // permission chain; dismissing or cancelling leaves pendingJoinAfterPerms false.
    if (showDisclosure) {
        AlertDialog(
            onDismissRequest = { showDisclosure = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDisclosure = false
                        pendingJoinAfterPerms = true
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // Android 13 and later ask for notifications first, and
                            // notifyLauncher's callback then continues with location. The request
                            // is made even when notifications are already granted, and in that
                            // case the result arrives without a dialog.
                            notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else if (!hasFine(context)) {
                            // Below Android 13 the chain starts at the first missing step:
                            // foreground location first, then background location on Android 10 or
                            // later, otherwise an immediate join.
                            foregroundLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                ),
                            )
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        } else {
                            // Every permission is already in place, so the pending flag is cleared
                            // and the join runs without any prompt.
                            pendingJoinAfterPerms = false
                            performJoin(context, code, tccText, prefs, service, scope, { busy = it }) {
                                s, name, status, mk, st, msg ->
                                if (s) {
                                    joined = true
                                    followMe = true
                                    raceName = name
                                    raceStatus = status
                                    marks = mk
                                    standings = st
                                    myStanding = st.find { it.deviceId.equals(prefs.ensureDeviceId(), true) }
                                    RegattaTrackingService.start(context)
                                    statusMsg = msg
                                } else {
                                    statusMsg = msg
                                }
                            }
                        }
                    },
                ) { Text(strings.get("regatta_bg_agree")) }
            },
            dismissButton = {
                TextButton(onClick = { showDisclosure = false }) {
                    Text(strings.get("cancel"))
                }
            },
            title = { Text(strings.get("regatta_bg_title")) },
            text = { Text(strings.get("regatta_bg_body")) },
        )
    }

    // joined selects the layout: the full-screen race map here, the form in the else branch. Each
    // switch builds a new MapView, and its factory stores it in mapViewRef.
    if (joined) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SafeSailBlack),
            contentAlignment = Alignment.TopStart,
        ) {
            // The factory runs once for each MapView. Later map changes come from refreshRaceMap
            // through mapViewRef, not from an update block.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    MapView(ctx).apply {
                        setTileSource(SafeSailTileSource.BASE_MAP)
                        setMultiTouchControls(true)
                        controller.setZoom(15.0)
                        // Publishing the view here lets the redraw effect and the recenter button
                        // reach it.
                        mapViewRef.value = this
                    }
                },
            )

            // Top bar
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(8.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.Black.copy(alpha = 0.78f))
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back only navigates and does not call doLeave. The race stays joined, tracking
                // keeps running and the code stays persisted for the next visit.
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = SafeSailWhite)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        raceName ?: strings.regatta,
                        color = SafeSailWhite,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Joins the upper-cased status and the code with " · " and skips nulls. Status
                    // "open" with code "ABC12" gives "OPEN · ABC12"; with no status, only the code
                    // shows.
                    Text(
                        listOfNotNull(raceStatus?.uppercase(), code.takeIf { it.isNotBlank() })
                            .joinToString(" · "),
                        color = Color(0xFF80CBC4),
                        fontSize = 11.sp,
                    )
                }
                // Toggling only flips the flag. The redraw effect picks it up and then either
                // follows the boat or frames the whole course.
                TextButton(onClick = { followMe = !followMe }) {
                    Text(
                        strings.get("regatta_follow"),
                        color = if (followMe) Color(0xFF4FC3F7) else SafeSailGray,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Next mark compass + label
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 72.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.Black.copy(alpha = 0.82f))
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (nextMark != null && relative != null) {
                    // The Navigation icon points up, so rotating it by the relative bearing aims
                    // it at the mark as seen from the bow.
                    Icon(
                        Icons.Filled.Navigation,
                        contentDescription = strings.get("regatta_next"),
                        tint = Color(0xFFFFEB3B),
                        modifier = Modifier
                            .size(64.dp)
                            .rotate(relative.toFloat()),
                    )
                    // A blank mark name falls back to the next-mark label followed by the mark's
                    // sequence number.
                    Text(
                        nextMark.name.ifBlank { "${strings.get("regatta_next")} ${nextMark.seq}" },
                        color = SafeSailWhite,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    // Shows the turn arrow and the absolute bearing rounded to whole degrees, for
                    // example "↗ · 47°". bearing is never null when relative is set, so the 0.0
                    // fallback is not reached here.
                    Text(
                        "${turnHint(relative)} · ${"%.0f°".format(bearing ?: 0.0)}",
                        color = Color(0xFFFFEB3B),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    // Without a next mark, a finished standing shows the finished message. In
                    // every other case some data is still missing, such as the fix, the marks or
                    // the standing, and a placeholder shows instead.
                    val st = myStanding
                    if (st != null && st.finished) {
                        Text(
                            strings.get("regatta_finished_course"),
                            color = Color(0xFF34D399),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    } else {
                        Text(
                            strings.get("regatta_next") + "…",
                            color = SafeSailGray,
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            IconButton(
                onClick = {
                    followMe = true
                    if (myLat != null && myLon != null) {
                        // The button turns follow back on and pans smoothly to the current fix.
                        // Without a fix only the flag changes, and the redraw effect reacts to
                        // that.
                        mapViewRef.value?.controller?.animateTo(GeoPoint(myLat, myLon))
                    }
                },
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 12.dp)
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.72f)),
            ) {
                Icon(
                    Icons.Filled.MyLocation,
                    contentDescription = strings.get("regatta_follow"),
                    tint = Color(0xFF4FC3F7),
                )
            }

            // Bottom HUD
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(10.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black.copy(alpha = 0.88f))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Metric row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The speed is formatted with the default locale, so 6.24 knots shows as "6.2
                    // kn", or with a comma as the decimal separator in some locales.
                    HudChip(
                        "SOG",
                        String.format("%.1f kn", loc.speedKnots),
                        Modifier.weight(1f),
                    )
                    HudChip(
                        strings.get("regatta_brg"),
                        bearing?.let { "%.0f°".format(it) } ?: "—",
                        Modifier.weight(1f),
                    )
                    // formatDistance turns a null or non-finite distance into a dash and switches
                    // units by size.
                    HudChip(
                        strings.get("regatta_dist"),
                        formatDistance(distM),
                        Modifier.weight(1f),
                    )
                    HudChip(
                        strings.get("regatta_turn"),
                        relative?.let { turnHint(it) } ?: "—",
                        Modifier.weight(1f),
                    )
                }

                // For example, rank 3 with 2 of 5 marks passed and correctedSec 3725 shows "#3 ·
                // 2/5 · corr 1:02:05". The corrected time part is left out when correctedSec is
                // null.
                val my = myStanding
                if (my != null) {
                    Text(
                        "#${my.rank} · ${my.marksPassed}/${my.marksTotal}" +
                            my.correctedSec?.let { " · corr ${formatRaceTime(it)}" }.orEmpty(),
                        color = Color(0xFF80CBC4),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(
                        onClick = { showStandings = !showStandings },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            if (showStandings) strings.get("regatta_hide_standings")
                            else strings.get("regatta_show_standings"),
                        )
                    }
                    OutlinedButton(
                        onClick = { doLeave() },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(strings.get("regatta_leave"))
                    }
                }

                if (showStandings) {
                    // The height is capped at 220 dp, so a long list scrolls inside the HUD
                    // instead of growing over the map.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 220.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // entryId is the item key and must be unique within standings, because
                        // duplicate keys make LazyColumn throw.
                        items(standings, key = { it.entryId }) { s ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Color.Black.copy(alpha = 0.55f))
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("#${s.rank}", color = SafeSailWhite, fontWeight = FontWeight.Bold, modifier = Modifier.width(34.dp))
                                Text(s.name, color = SafeSailWhite, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                Spacer(Modifier.width(8.dp))
                                Text("${s.marksPassed}/${s.marksTotal}", color = SafeSailGray, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    } else {
        ScreenScaffold(strings.regatta, onBack) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
            ) {
                // This is the preview map. Follow is off here, so with no marks the redraw only
                // centers it on the fix.
                AndroidView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .padding(horizontal = 12.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    factory = { ctx ->
                        MapView(ctx).apply {
                            setTileSource(SafeSailTileSource.BASE_MAP)
                            setMultiTouchControls(true)
                            controller.setZoom(13.0)
                            mapViewRef.value = this
                        }
                    },
                )

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(strings.get("regatta_enter_code"), color = SafeSailWhite, fontSize = 13.sp)
                    Text(strings.get("regatta_need_vessel"), color = SafeSailGray, fontSize = 12.sp)
                    // The name is shown in red when empty, because beginJoinFlow refuses to join
                    // without a vessel name.
                    val vessel = prefs.communityVesselName.trim()
                    Text(
                        vessel.ifEmpty { "—" },
                        color = if (vessel.isEmpty()) Color(0xFFF87171) else Color(0xFF80CBC4),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(12) },
                            label = { Text(strings.get("regatta_code")) },
                            modifier = Modifier.weight(1.2f),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                            colors = fieldColors(),
                        )
                        OutlinedTextField(
                            value = tccText,
                            onValueChange = { tccText = it.filter { c -> c.isDigit() || c == '.' }.take(5) },
                            label = { Text(strings.get("regatta_tcc")) },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            colors = fieldColors(),
                        )
                    }
                    // The button is disabled while a join is in flight, because busy stays true
                    // from just before the launch until the result has been delivered.
                    Button(
                        onClick = { beginJoinFlow() },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00897B)),
                    ) { Text(strings.get("regatta_join")) }
                    // The form is the only place statusMsg is rendered.
                    statusMsg?.let { Text(it, color = SafeSailGray, fontSize = 12.sp) }
                }
            }
        }
    }
}

// Either fine or coarse location is enough to count as foreground location access.
private fun hasFine(context: Context): Boolean {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
}

/**
 * The top-level join helpers below use this check to decide whether the background prompt is still
 * needed.
 */
private fun hasBackground(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Copies a performJoin outcome into MutableState holders. On success it fills in the race data,
 * turns follow on and starts RegattaTrackingService. The message is written for success and
 * failure alike.
 */
private fun applyJoinResult(
    context: Context,
    prefs: AppPreferences,
    joined: MutableState<Boolean>,
    raceName: MutableState<String?>,
    raceStatus: MutableState<String?>,
    marks: MutableState<List<RaceMark>>,
    standings: MutableState<List<RaceStanding>>,
    myStanding: MutableState<RaceStanding?>,
    followMe: MutableState<Boolean>,
    statusMsg: MutableState<String>,
    ok: Boolean,
    name: String?,
    status: String?,
    mks: List<RaceMark>,
    st: List<RaceStanding>,
    msg: String,
) {
    if (ok) {
        joined.value = true
        raceName.value = name
        raceStatus.value = status
        marks.value = mks
        standings.value = st
        // This device's own entry in the standings, matched by device id.
        myStanding.value = st.firstOrNull {
            it.deviceId.equals(prefs.ensureDeviceId(), ignoreCase = true)
        }
        followMe.value = true
        // Tracking starts last, after all the race state has been set.
        RegattaTrackingService.start(context)
    }
    // This line sits outside the if, so on failure too the join's message replaces whatever
    // statusMsg held.
    statusMsg.value = msg
}

// Runs after the background-location prompt; the join goes ahead even if it was denied.
private fun resumePendingJoin(
    t: AppStrings,
    context: Context,
    prefs: AppPreferences,
    raceService: RaceService,
    scope: CoroutineScope,
    pendingJoinAfterPerms: MutableState<Boolean>,
    statusMsg: MutableState<String>,
    code: MutableState<String>,
    tccText: MutableState<String>,
    busy: MutableState<Boolean>,
    joined: MutableState<Boolean>,
    raceName: MutableState<String?>,
    raceStatus: MutableState<String?>,
    marks: MutableState<List<RaceMark>>,
    standings: MutableState<List<RaceStanding>>,
    myStanding: MutableState<RaceStanding?>,
    followMe: MutableState<Boolean>,
) {
    // Nothing happens unless a join is pending, so a background result that comes from another
    // path does not join.
    if (pendingJoinAfterPerms.value) {
        pendingJoinAfterPerms.value = false
        // This hint is written before the join launches. applyJoinResult later overwrites
        // statusMsg with the join's own message, so the hint shows only while the request runs.
        if (!hasBackground(context)) statusMsg.value = t.get("regatta_need_bg")
        performJoin(
            context,
            code.value,
            tccText.value,
            prefs,
            raceService,
            scope,
            { busy.value = it },
            { ok, name, status, mks, st, msg ->
                applyJoinResult(
                    context, prefs, joined, raceName, raceStatus, marks, standings, myStanding, followMe,
                    statusMsg, ok, name, status, mks, st, msg,
                )
            },
        )
    }
}

/**
 * Handles the foreground-location result for the join flow that uses state holders. Any grant
 * starts location updates. If background access is missing, it marks a join as pending and moves
 * on to the background prompt; if background access is already held, a pending join runs at once.
 * A full denial drops the pending join and shows regatta_need_location.
 */
private fun onForegroundGranted(
    t: AppStrings,
    context: Context,
    prefs: AppPreferences,
    raceService: RaceService,
    scope: CoroutineScope,
    locationManager: SafeSailLocationManager,
    backgroundLauncher: ManagedActivityResultLauncher<String, Boolean>,
    granted: Map<String, Boolean>,
    pendingJoinAfterPerms: MutableState<Boolean>,
    statusMsg: MutableState<String>,
    code: MutableState<String>,
    tccText: MutableState<String>,
    busy: MutableState<Boolean>,
    joined: MutableState<Boolean>,
    raceName: MutableState<String?>,
    raceStatus: MutableState<String?>,
    marks: MutableState<List<RaceMark>>,
    standings: MutableState<List<RaceStanding>>,
    myStanding: MutableState<RaceStanding?>,
    followMe: MutableState<Boolean>,
) {
    if (granted.values.any { it }) {
        locationManager.start()
        if (!hasBackground(context)) {
            // The flag is set here even if no join was pending before, so a later background
            // result goes on to join.
            pendingJoinAfterPerms.value = true
            backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else if (pendingJoinAfterPerms.value) {
            pendingJoinAfterPerms.value = false
            performJoin(
                context,
                code.value,
                tccText.value,
                prefs,
                raceService,
                scope,
                { busy.value = it },
                { ok, name, status, mks, st, msg ->
                    applyJoinResult(
                        context, prefs, joined, raceName, raceStatus, marks, standings, myStanding, followMe,
                        statusMsg, ok, name, status, mks, st, msg,
                    )
                },
            )
        }
    } else {
        pendingJoinAfterPerms.value = false
        statusMsg.value = t.get("regatta_need_location")
    }
}

/**
 * Marks a join as pending, then requests the first missing permission, foreground location before
 * background. Only when both are already held does it clear the flag and join directly.
 */
private fun onJoinClicked(
    context: Context,
    prefs: AppPreferences,
    raceService: RaceService,
    scope: CoroutineScope,
    foregroundLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    backgroundLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingJoinAfterPerms: MutableState<Boolean>,
    statusMsg: MutableState<String>,
    code: MutableState<String>,
    tccText: MutableState<String>,
    busy: MutableState<Boolean>,
    joined: MutableState<Boolean>,
    raceName: MutableState<String?>,
    raceStatus: MutableState<String?>,
    marks: MutableState<List<RaceMark>>,
    standings: MutableState<List<RaceStanding>>,
    myStanding: MutableState<RaceStanding?>,
    followMe: MutableState<Boolean>,
) {
    pendingJoinAfterPerms.value = true
    when {
        !hasFine(context) -> foregroundLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
        !hasBackground(context) -> backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else -> {
            pendingJoinAfterPerms.value = false
            performJoin(
                context,
                code.value,
                tccText.value,
                prefs,
                raceService,
                scope,
                { busy.value = it },
                { ok, name, status, mks, st, msg ->
                    applyJoinResult(
                        context, prefs, joined, raceName, raceStatus, marks, standings, myStanding, followMe,
                        statusMsg, ok, name, status, mks, st, msg,
                    )
                },
            )
        }
    }
}

/**
 * Validates before the disclosure dialog: the code and the vessel name must not be blank. The code
 * is trimmed and upper-cased only for this check, the stored value is left as typed, and
 * performJoin normalizes it again.
 */
private fun beginJoinFlow(
    t: AppStrings,
    prefs: AppPreferences,
    code: MutableState<String>,
    statusMsg: MutableState<String>,
    showDisclosure: MutableState<Boolean>,
) {
    val c = code.value.trim().uppercase()
    if (c.isBlank()) {
        statusMsg.value = t.get("regatta_enter_code")
        return
    }
    if (prefs.communityVesselName.trim().isEmpty()) {
        statusMsg.value = t.get("regatta_need_vessel")
        return
    }
    showDisclosure.value = true
}

/**
 * Runs when the disclosure is accepted and closes the dialog first. On Android 13 and later,
 * without notification permission, it requests that permission and returns before setting
 * pendingJoinAfterPerms, leaving the rest to that prompt's callback. Otherwise it sets the flag
 * and follows the same foreground, background, then join sequence as onJoinClicked.
 */
private fun afterDisclosureAccepted(
    context: Context,
    prefs: AppPreferences,
    raceService: RaceService,
    scope: CoroutineScope,
    notifyLauncher: ManagedActivityResultLauncher<String, Boolean>,
    foregroundLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    backgroundLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showDisclosure: MutableState<Boolean>,
    pendingJoinAfterPerms: MutableState<Boolean>,
    code: MutableState<String>,
    tccText: MutableState<String>,
    busy: MutableState<Boolean>,
    joined: MutableState<Boolean>,
    raceName: MutableState<String?>,
    raceStatus: MutableState<String?>,
    marks: MutableState<List<RaceMark>>,
    standings: MutableState<List<RaceStanding>>,
    myStanding: MutableState<RaceStanding?>,
    followMe: MutableState<Boolean>,
    statusMsg: MutableState<String>,
) {
    showDisclosure.value = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        // The early return leaves the pending flag as it was, and no location prompt is made from
        // here.
        return
    }
    pendingJoinAfterPerms.value = true
    when {
        !hasFine(context) -> foregroundLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
        !hasBackground(context) -> backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else -> {
            pendingJoinAfterPerms.value = false
            performJoin(
                context,
                code.value,
                tccText.value,
                prefs,
                raceService,
                scope,
                { busy.value = it },
                { ok, name, status, mks, st, msg ->
                    applyJoinResult(
                        context, prefs, joined, raceName, raceStatus, marks, standings, myStanding, followMe,
                        statusMsg, ok, name, status, mks, st, msg,
                    )
                },
            )
        }
    }
}

/** Compact HUD tile: small label above a bold single-line value. */
@Composable
private fun HudChip(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so the metric row's weight(1f) applies
    // before the clip and the background.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1A1A1A))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = SafeSailGray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // With maxLines = 1, all four chips keep the same height; a long value is cut off instead
        // of wrapping.
        Text(
            value,
            color = SafeSailWhite,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Picks the mark to steer to. With no marks or a finished standing the result is null; otherwise
 * the server's next-mark sequence is preferred, with a fallback that counts passed marks.
 */
private fun resolveNextMark(
    marks: List<RaceMark>,
    me: RaceStanding?,
): RaceMark? {
    if (marks.isEmpty()) return null
    if (me?.finished == true) return null
    // A server-supplied nextMarkSeq wins when a mark with that seq exists. An unknown seq falls
    // through to counting passed marks.
    me?.nextMarkSeq?.let { seq ->
        marks.firstOrNull { it.seq == seq }?.let { return it }
    }
    // The marks are sorted by seq, so the order in which the server lists them does not matter
    // here.
    val ordered = marks.sortedBy { it.seq }
    // marksPassed is used as an index into the sorted list. Seqs [3, 1, 2] with 1 mark passed give
    // sorted [1, 2, 3] and next mark seq 2. No standing counts as 0 passed, so the first mark is
    // next; with all 3 passed the index is 3 and getOrNull returns null.
    val passed = (me?.marksPassed ?: 0).coerceIn(0, ordered.size)
    return ordered.getOrNull(passed)
}

/**
 * Maps a relative bearing to an arrow. The input is first shifted into −180..180 and then checked
 * against the 12°, 45° and 135° bands. The ranges overlap at their edges and the first match wins,
 * so exactly 45 gives ↗ and exactly −12 gives ↖.
 */
private fun turnHint(relativeBearing: Double): String {
    // 350 becomes (530 % 360) − 180 = −10, a slight turn to port that still counts as straight
    // ahead; 100 stays 100 and gives →, while 200 becomes −160 and falls through to the last
    // arrow.
    val r = ((relativeBearing + 180.0) % 360.0) - 180.0
    return when {
        kotlin.math.abs(r) < 12 -> "↑"
        r in 12.0..45.0 -> "↗"
        r in 45.0..135.0 -> "→"
        r > 135.0 -> "↘"
        r in -45.0..-12.0 -> "↖"
        r in -135.0..-45.0 -> "←"
        else -> "↙"
    }
}

private fun formatDistance(meters: Double?): String {
    // Null, NaN and infinite distances show as a dash.
    if (meters == null || !meters.isFinite()) return "—"
    return when {
        // Nautical miles take over at 1852 m, so km appears only from 1000 m up to just under 1852
        // m. 2778 m gives "1.50 NM", 1500 m gives "1.50 km" and 437.6 m gives "438 m"; the decimal
        // separator follows the default locale.
        meters >= 1852.0 -> String.format("%.2f NM", meters / 1852.0)
        meters >= 1000.0 -> String.format("%.2f km", meters / 1000.0)
        else -> "${meters.roundToInt()} m"
    }
}

/**
 * Launches the join request in scope and reports the outcome through onResult, with onBusy(true)
 * before the launch and onBusy(false) after the result. Inside the coroutine it saves the clamped
 * TCC, joins with the device id and vessel name, saves the normalized code, fetches live
 * standings, and only then reports success. Any exception in that block becomes a translated
 * failure message.
 */
private fun performJoin(
    context: Context,
    codeRaw: String,
    tccText: String,
    prefs: AppPreferences,
    raceService: RaceService,
    scope: CoroutineScope,
    onBusy: (Boolean) -> Unit,
    onResult: (
        ok: Boolean,
        raceName: String?,
        status: String?,
        marks: List<RaceMark>,
        standings: List<RaceStanding>,
        message: String,
    ) -> Unit,
) {
    // The strings are resolved from the saved language code, not from the composition; if that
    // lookup throws, English is used.
    val t = try {
        AppStrings.of(AppLanguage.fromCode(prefs.appLanguageCode))
    } catch (_: Exception) {
        AppStrings.of(AppLanguage.ENGLISH)
    }
    // The code is normalized the same way the input filter does, so " abc12 " becomes "ABC12".
    val code = codeRaw.trim().uppercase()
    // "3" is clamped to 2.5 and "0.2" to 0.5, while "" or "1..2" fail to parse and become 1.0.
    val tccVal = tccText.toDoubleOrNull()?.coerceIn(0.5, 2.5) ?: 1.0
    // Busy is set before launching, so the join button is disabled at once rather than only after
    // the coroutine starts.
    onBusy(true)
    scope.launch {
        runCatching {
            // The TCC is saved before the network call, so it stays saved even when the join
            // fails.
            prefs.raceTcc = tccVal.toFloat()
            val deviceId = prefs.ensureDeviceId()
            val name = prefs.communityVesselName
            val join = raceService.join(code, deviceId, name, tccVal)
            // The code is saved only after join returns. If the live call that follows fails, the
            // result is still reported as a failure, but the code is already saved, so the next
            // time the screen opens it tries to rejoin.
            prefs.activeRaceCode = code
            val live = raceService.live(code)
            // The marks come from the join response, and the standings come from the live
            // snapshot.
            onResult(
                true,
                join.race.name,
                join.race.status,
                join.marks,
                live.standings,
                t.get("regatta_joined") + ": " + join.race.name,
            )
        }.onFailure { e ->
            // Server errors may come as "code|message"
            val msg = e.message.orEmpty()
            // The text before and after the first '|' is split apart. "not_approved|Entry pending"
            // gives head "not_approved" and body "Entry pending"; without a '|' the head is empty
            // and the body is the whole message.
            val head = msg.substringBefore('|', "")
            val body = msg.substringAfter('|', msg)
            // Known codes or phrases map to specific messages, matched on the head or, ignoring
            // case, on the body. Any other error shows the generic failure text, plus the body
            // when it is not blank; a null exception message therefore gives the generic text
            // alone.
            val human = when {
                head == "need_vessel_name" || body.contains("need_vessel", ignoreCase = true) ->
                    t.get("regatta_need_vessel")
                head == "not_approved" || body.contains("not approved", ignoreCase = true) ->
                    t.get("regatta_not_approved")
                else -> t.get("regatta_join_failed") + if (body.isNotBlank()) ": $body" else ""
            }
            onResult(false, null, null, emptyList(), emptyList(), human)
        }
        // This runs after onResult on both paths, so the button is enabled again only once the
        // state has been updated.
        onBusy(false)
    }
}

// ---------------- helpers ----------------

@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = SafeSailWhite,
    unfocusedTextColor = SafeSailWhite,
    cursorColor = SafeSailWhite,
    focusedBorderColor = Color(0xFF4FC3F7),
    unfocusedBorderColor = SafeSailGray,
    focusedLabelColor = SafeSailGray,
    unfocusedLabelColor = SafeSailGray
)

/**
 * Formats whole seconds as m:ss under an hour and h:mm:ss from an hour on. 59 gives "0:59", 3725
 * gives "1:02:05", and null gives a dash.
 */
internal fun formatRaceTime(sec: Int?): String {
    if (sec == null) return "—"
    // Negative values are clamped to zero and show as "0:00".
    val s = sec.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val r = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, r) else "%d:%02d".format(m, r)
}

/** Redessine la carte de régate : parcours reliant les marques, zones, marqueurs. */
private fun refreshRaceMap(
    map: MapView,
    context: Context,
    marks: List<RaceMark>,
    standings: List<RaceStanding>,
    myLat: Double?,
    myLon: Double?,
    myName: String,
    nextMark: RaceMark?,
    followMe: Boolean
) {
    // 1. On enlève marqueurs, polygones et polylignes ; les autres overlays restent.
    map.overlays.removeAll { overlay ->
        overlay is Marker || overlay is Polygon || overlay is Polyline
    }

    // 2. Tracé du PARCOURS (lignes bleues reliant les marques du plan de régate)
    val courseLine = Polyline().apply {
        // The course line joins the marks in the order they were received, not sorted by seq.
        outlinePaint.color = android.graphics.Color.parseColor("#4FC3F7") // bleu roi
        outlinePaint.strokeWidth = 6f
        setPoints(marks.map { GeoPoint(it.lat, it.lon) })
    }
    // The polyline is built even when there are no marks, but it is added to the map only when
    // there are some.
    if (marks.isNotEmpty()) map.overlays.add(courseLine)

    // 3. Ligne de guidage jaune vers la prochaine marque, ajoutée après le parcours pour passer par-dessus
    if (myLat != null && myLon != null && nextMark != null) {
        // The guide line is drawn only when both a fix and a next mark exist, the same condition
        // under which the HUD shows a bearing.
        val guideLine = Polyline().apply {
            outlinePaint.color = android.graphics.Color.parseColor("#FFEB3B") // Jaune cyber
            outlinePaint.strokeWidth = 10f
            outlinePaint.isAntiAlias = true
        }

        guideLine.setPoints(
            listOf(
                GeoPoint(myLat, myLon),
                GeoPoint(nextMark.lat, nextMark.lon)
            )
        )
        map.overlays.add(guideLine)
    }

    // 4. Les marques et zones circulaires
    marks.forEach { m ->
        val isNext = nextMark != null && m.id == nextMark.id

        // Code couleur des marques
        val markColor = when {
            // The next-mark highlight takes priority over the mark type, so a finish mark that is
            // next shows yellow. The type checks are exact and case-sensitive.
            isNext -> android.graphics.Color.parseColor("#FFEB3B") // Jaune si c'est la prochaine marque
            m.type == "start" -> android.graphics.Color.parseColor("#34D399") // Vert pour la ligne de départ
            m.type == "finish" -> android.graphics.Color.parseColor("#F87171") // Rouge pour la ligne d'arrivée
            else -> android.graphics.Color.parseColor("#38BDF8") // Bleu clair pour les marques de parcours
        }

        // On extrait les composantes R, G, B de cette couleur pour pouvoir les recycler
        val r = android.graphics.Color.red(markColor)
        val g = android.graphics.Color.green(markColor)
        val b = android.graphics.Color.blue(markColor)

        // Zone circulaire (agrandie pour la prochaine marque, 50 m minimum)
        val radiusMeters = if (isNext) (m.radiusM * 1.25).coerceAtLeast(50.0) else m.radiusM.toDouble()
        // With radiusM 30, the next mark's circle is 30 × 1.25 = 37.5 m, raised to 50 m; with 60
        // it becomes 75 m. All other marks use radiusM unchanged.
        val circle = Polygon(map).apply {
            points = ArrayList(
                Polygon.pointsAsCircle(
                    GeoPoint(m.lat, m.lon),
                    radiusMeters
                )
            )
            // The fill alpha is 90 out of 255 for the next mark and 50 for the others, so the map
            // stays visible under the zones.
            fillPaint.color = android.graphics.Color.argb(if (isNext) 90 else 50, r, g, b)
            fillPaint.style = android.graphics.Paint.Style.FILL
            outlinePaint.color = markColor
            outlinePaint.strokeWidth = if (isNext) 5f else 3f
        }
        map.overlays.add(circle)

        // La bouée : pastille ronde dessinée en mémoire
        val buoyMarker = Marker(map).apply {
            position = GeoPoint(m.lat, m.lon)
            // For example, seq 2 named "Windward" gives "2. Windward"; a blank name leaves only
            // "2. ".
            title = "${m.seq}. ${m.name}"
            // With a centered anchor, the dot sits exactly on the mark's position.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)

            // On crée une forme ronde parfaite sur-mesure
            val shape = android.graphics.drawable.shapes.OvalShape()
            // The size is in pixels, not dp, so the dot looks smaller on denser screens.
            val drawable = android.graphics.drawable.ShapeDrawable(shape).apply {
                // La prochaine bouée est plus grosse (40px), les autres normales (28px)
                val size = if (isNext) 40 else 28
                intrinsicWidth = size
                intrinsicHeight = size
                paint.color = markColor
            }
            icon = drawable
        }
        map.overlays.add(buoyMarker)
    }

    // 5. Autres voiliers (via leur position dans le classement)
    standings.forEach { s ->
        val lat = s.lat
        val lon = s.lon
        if (lat == null || lon == null) return@forEach

        // Le voilier à sa propre position est dessiné plus bas
        if (myLat != null && myLon != null && Math.abs(lat - myLat) < 0.000001 && Math.abs(lon - myLon) < 0.000001) return@forEach

        // This is reached only when an entry differs from the own fix by at least 0.000001° in
        // latitude or longitude, so the own boat drawn in step 6 is not drawn twice. Without a
        // fix, every entry that has a position is drawn.
        map.overlays.add(
            Marker(map).apply {
                position = GeoPoint(lat, lon)
                title = "#${s.rank} ${s.name}"
                // Ancrage en bas de l'icône
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                // The icon is built with mine = false, unlike the own marker below, which uses
                // mine = true.
                icon = MapMarkerIcons.boatWithName(
                    context = context,
                    name = s.name,
                    mine = false
                )
            }
        )
    }

    // 6. Sa propre position
    if (myLat != null && myLon != null) {
        // A blank vessel name falls back to "ME" for both the icon label and the marker title.
        val finalName = if (myName.isBlank()) "ME" else myName

        // Icône du bateau avec son nom
        val myMarkerIcon = MapMarkerIcons.boatWithName(
            context = context,
            name = finalName,
            mine = true
        )

        // The own marker is added after the other boats, so it draws on top of them.
        map.overlays.add(
            Marker(map).apply {
                position = GeoPoint(myLat, myLon)
                title = finalName

                // Ancrage en bas de l'icône
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)

                icon = myMarkerIcon
            }
        )
    }

    // 7. Cadrage initial
    if (followMe && myLat != null && myLon != null) {
        // Suivi du bateau
        map.controller.setCenter(GeoPoint(myLat, myLon))
        // The zoom is raised only when it is below 14, so a closer zoom chosen by the user
        // survives each redraw, while the center still snaps to every new fix.
        if (map.zoomLevelDouble < 14.0) map.controller.setZoom(15.0)
    } else if (marks.isNotEmpty()) {
        // Sinon, on cadre tout le parcours (et sa propre position si connue)
        val pts = marks.map { GeoPoint(it.lat, it.lon) }.toMutableList()
        // Adding the fix keeps the boat inside the framed area.
        if (myLat != null && myLon != null) {
            pts.add(GeoPoint(myLat, myLon))
        }
        val box = BoundingBox.fromGeoPoints(pts)
        // Frames the course with a 100-pixel border and no animation. This branch runs on every
        // redraw while not following, so each new fix or poll result frames the map again.
        map.zoomToBoundingBox(box, false, 100)
    } else if (myLat != null && myLon != null) {
        // With no marks and follow off, the map is only centered and keeps its zoom. With no fix
        // as well, the view is left as it is.
        map.controller.setCenter(GeoPoint(myLat, myLon))
    }

    // Requests a redraw so the replaced overlays appear on screen.
    map.invalidate()
}
