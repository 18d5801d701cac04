package com.example.safesail.ui.regatta

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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

@Composable
fun RegattaScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    val app = SafeSailApplication.instance
    val prefs = app.preferences
    val lm = SafeSailLocationManager.get(context)
    val loc by lm.state.collectAsState()
    val service = remember { RaceService() }
    val scope = rememberCoroutineScope()

    // Starts from the last joined code; doLeave and a failed rejoin set it to empty.
    var code by remember { mutableStateOf(prefs.activeRaceCode) }
    var tccText by remember { mutableStateOf(prefs.raceTcc.toString()) }
    var raceName by remember { mutableStateOf<String?>(null) }
    var raceStatus by remember { mutableStateOf<String?>(null) }
    var marks by remember { mutableStateOf(emptyList<RaceMark>()) }
    var standings by remember { mutableStateOf(emptyList<RaceStanding>()) }
    var myStanding by remember { mutableStateOf<RaceStanding?>(null) }
    var statusMsg by remember { mutableStateOf<String?>(null) }
    // A stored race code makes the screen open straight into the race view. The first
    // LaunchedEffect then confirms it with the server.
    var joined by remember { mutableStateOf(code.isNotBlank()) }

    val mapViewRef = remember { mutableStateOf<MapView?>(null) }
    var busy by remember { mutableStateOf(false) }
    var showDisclosure by remember { mutableStateOf(false) }
    var pendingJoinAfterPerms by remember { mutableStateOf(false) }
    var followMe by remember { mutableStateOf(true) }
    var showStandings by remember { mutableStateOf(false) }

    // Only fine location counts here. A coarse-only grant still leads to the foreground request.
    fun hasFine(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // Validates the code and a non-blank vessel name before the disclosure dialog. Each missing
    // item stops the flow with its own message.
    fun beginJoinFlow() {
        if (code.isBlank()) {
            statusMsg = strings.get("regatta_need_code")
            return
        }
        if (prefs.communityVesselName.trim().isEmpty()) {
            statusMsg = strings.get("regatta_need_vessel")
            return
        }
        showDisclosure = true
    }

    // Clearing the stored code means the next visit opens the form instead of resuming. Location
    // updates stop later in onDispose because joined is then false.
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

    // Recomputed only when marks or the own standing change, not on every location fix.
    val nextMark = remember(marks, myStanding) {
        resolveNextMark(marks, myStanding)
    }
    val myLat = loc.latitude
    val myLon = loc.longitude
    // A negative course means no course is known; fall back to north.
    val heading = loc.courseDegrees.takeIf { it >= 0.0 } ?: 0.0
    // Bearing needs both a local fix and a next mark. Otherwise it is null, and the compass and
    // turn hint are hidden.
    val bearing = if (myLat != null && myLon != null && nextMark != null) {
        GeoMath.initialBearing(myLat, myLon, nextMark.lat, nextMark.lon)
    } else null
    // Without a local fix the distance falls back to the server's distNextM for this boat. It
    // stays null if there is no standing either.
    val distM = if (myLat != null && myLon != null && nextMark != null) {
        GeoMath.distanceMeters(myLat, myLon, nextMark.lat, nextMark.lon)
    } else myStanding?.distNextM
    // Angle of the mark relative to the bow, kept in 0..360 by adding 360 before the modulo. For
    // example, bearing 10° and heading 350° give (10 - 350 + 360) % 360 = 20°, a mark 20° to
    // starboard.
    val relative = bearing?.let { (it - heading + 360.0) % 360.0 }

    // Last step of the permission chain. It joins only when a join is pending. Denial leaves the
    // form in place with regatta_bg_needed.
    val backgroundLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (pendingJoinAfterPerms) {
            pendingJoinAfterPerms = false
            if (granted) {
                // On success the map follows the boat again and background tracking starts. On
                // failure only the message is shown.
                performJoin(context, code, tccText, prefs, service, scope, { busy = it }) {
                    s, name, status, mk, st, msg ->
                    if (s) {
                        joined = true
                        followMe = true
                        raceName = name
                        raceStatus = status
                        marks = mk
                        standings = st
                        // Own entry is found by device id, ignoring case. It stays null if this
                        // device is not in the standings.
                        myStanding = st.find { it.deviceId.equals(prefs.ensureDeviceId(), true) }
                        RegattaTrackingService.start(context)
                        statusMsg = msg
                    } else {
                        statusMsg = msg
                    }
                }
            } else {
                statusMsg = strings.get("regatta_bg_needed")
            }
        }
    }

    val foregroundLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        val ok = granted.values.any { it }
        if (ok) {
            lm.start()
            if (pendingJoinAfterPerms) {
                // From Android Q, background location is a separate request made after foreground
                // is granted. Below Q the foreground grant is enough, so the join runs directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                } else {
                    pendingJoinAfterPerms = false
                    // Same join handling as the background-grant path, used where no background
                    // request exists.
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
            // A full denial only cancels the pending join; no status message is shown.
            pendingJoinAfterPerms = false
        }
    }

    // The notification result is ignored; grant or denial both continue the chain with the
    // location steps. Coarse-only users are asked for location again because hasFine counts only
    // fine.
    val notifyLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        if (!hasFine(context)) {
            foregroundLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The background launcher joins only while pendingJoinAfterPerms is set, so reaching
            // it without a pending join does nothing.
            backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else if (pendingJoinAfterPerms) {
            pendingJoinAfterPerms = false
            // Reached only below Q with fine location already granted.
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

    // Runs once per entry to the screen. If a code was stored by an earlier join, the race is
    // rejoined without the disclosure dialog. A failed rejoin clears the stored code so the next
    // visit opens the form.
    LaunchedEffect(Unit) {
        if (hasFine(context)) lm.start()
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
                    // Unlike a fresh join, resuming does not reset followMe.
                    RegattaTrackingService.start(context)
                    statusMsg = msg
                } else {
                    // Same cleanup as doLeave, except that the failure message is kept instead of
                    // cleared.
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

    // While joined, location updates are left running when the screen goes away. They stop only if
    // the user is not in a race.
    DisposableEffect(Unit) {
        onDispose {
            if (!joined) lm.stop()
        }
    }

    // Polls live race data every 5 s while joined. The first fetch is immediate because the delay
    // comes after each attempt. Changing joined or code restarts the loop.
    LaunchedEffect(joined, code) {
        if (!joined || code.isBlank()) return@LaunchedEffect
        while (isActive && joined) {
            try {
                val live = service.live(code)
                raceName = live.race.name
                raceStatus = live.race.status
                marks = live.marks
                standings = live.standings
                myStanding = live.standings.find {
                    it.deviceId.equals(prefs.ensureDeviceId(), true)
                }
            } catch (e: Throwable) {
                // A failed poll keeps the last data and the loop goes on. A null exception message
                // clears the status text.
                statusMsg = e.message
            }
            delay(5_000)
        }
    }

    // Redraws race overlays whenever an input changes. It does nothing until a MapView exists; the
    // next key change draws onto it. The map follows the boat only while joined.
    LaunchedEffect(marks, standings, myLat, myLon, myStanding, nextMark, followMe, joined) {
        val map = mapViewRef.value ?: return@LaunchedEffect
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

    // The disclosure is always shown before any permission prompt. Confirming marks a join as
    // pending and starts the chain at the first step this device needs: notifications on 33+, then
    // fine location, then background on Q+. If none is needed, it joins at once.
    if (showDisclosure) {
        AlertDialog(
            onDismissRequest = { showDisclosure = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDisclosure = false
                        pendingJoinAfterPerms = true
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else if (!hasFine(context)) {
                            foregroundLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                ),
                            )
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        } else {
                            pendingJoinAfterPerms = false
                            // Every permission is already in place, so the join runs without any
                            // prompt.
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
                ) { Text(strings.get("safesail_background_allow")) }
            },
            dismissButton = {
                TextButton(onClick = { showDisclosure = false }) {
                    Text(strings.get("safesail_background_skip"))
                }
            },
            title = { Text(strings.get("regatta_bg_title")) },
            text = { Text(strings.get("regatta_bg_body")) },
        )
    }

    if (joined) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SafeSailBlack),
            contentAlignment = Alignment.TopStart,
        ) {
            // Both layouts store their MapView in mapViewRef. Only the layout currently on screen
            // creates one, so the ref points at the visible map.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    MapView(ctx).apply {
                        setTileSource(SafeSailTileSource.BASE_MAP)
                        setMultiTouchControls(true)
                        // The race view starts closer in (15) than the preview map on the form
                        // (13).
                        controller.setZoom(15.0)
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
                    // Nulls and a blank code are dropped, so the line may hold one part, both
                    // parts, or be empty.
                    Text(
                        listOfNotNull(raceStatus?.uppercase(), code.takeIf { it.isNotBlank() })
                            .joinToString(" · "),
                        color = Color(0xFF80CBC4),
                        fontSize = 11.sp,
                    )
                }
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
                // The arrow is rotated by the relative angle, so straight up means dead ahead.
                if (nextMark != null && relative != null) {
                    Icon(
                        Icons.Filled.Navigation,
                        contentDescription = strings.get("regatta_next"),
                        tint = Color(0xFFFFEB3B),
                        modifier = Modifier
                            .size(64.dp)
                            .rotate(relative.toFloat()),
                    )
                    // An unnamed mark is labelled with its sequence number, for example "Next 3"
                    // style text.
                    Text(
                        nextMark.name.ifBlank { "${strings.get("regatta_next")} ${nextMark.seq}" },
                        color = SafeSailWhite,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    // The degree value is the absolute bearing, while the hint uses the relative
                    // angle.
                    Text(
                        "${turnHint(relative)} · ${"%.0f°".format(bearing ?: 0.0)}",
                        color = Color(0xFFFFEB3B),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    // No next mark either means the course is finished or the data has not arrived
                    // yet.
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

            // With no fix this only turns following back on; the map does not move.
            IconButton(
                onClick = {
                    followMe = true
                    if (myLat != null && myLon != null) {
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
                    // Speed is formatted with the default locale, so the decimal separator may be
                    // a comma.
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

                val my = myStanding
                if (my != null) {
                    // The corrected time is appended only when the server provides one, for
                    // example "#3 · 2/5 · corr …".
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
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 220.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Rows are keyed by entryId, which must be unique within standings, or
                        // LazyColumn throws.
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
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(strings.get("regatta_enter_code"), color = SafeSailWhite, fontSize = 13.sp)
                    Text(strings.get("regatta_need_vessel"), color = SafeSailGray, fontSize = 12.sp)
                    // A blank vessel name shows a red dash here, and beginJoinFlow refuses to join
                    // until it is set.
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
                        // Codes are upper-cased and reduced to letters and digits, max 12. For
                        // example "ab-12 c" becomes "AB12C".
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(12) },
                            label = { Text(strings.get("regatta_code_label")) },
                            modifier = Modifier.weight(1.2f),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                            colors = fieldColors(),
                        )
                        // Keeps only digits and dots, max 5 characters. For example "1.025" is
                        // kept whole.
                        OutlinedTextField(
                            value = tccText,
                            onValueChange = { tccText = it.filter { c -> c.isDigit() || c == '.' }.take(5) },
                            label = { Text(strings.get("regatta_tcc_label")) },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            colors = fieldColors(),
                        )
                    }
                    // Disabled while a join request is running, so it cannot be sent twice.
                    Button(
                        onClick = { beginJoinFlow() },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00897B)),
                    ) { Text(strings.get("regatta_join")) }
                    statusMsg?.let { Text(it, color = SafeSailGray, fontSize = 12.sp) }
                }
            }
        }
    }
}
