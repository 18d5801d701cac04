package com.example.safesail.ui.regatta

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.example.safesail.data.prefs.AppPreferences
import com.example.safesail.data.race.RaceMark
import com.example.safesail.data.race.RaceService
import com.example.safesail.data.race.RaceStanding
import com.example.safesail.location.SafeSailLocationManager
import com.example.safesail.race.RegattaTrackingService
import kotlinx.coroutines.CoroutineScope

// Either fine or coarse location is enough to count as foreground location access.
private fun hasFine(context: Context): Boolean {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
}

private fun hasBackground(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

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
    // On failure only statusMsg changes; joined and the race fields keep their earlier values.
    if (ok) {
        joined.value = true
        raceName.value = name
        raceStatus.value = status
        marks.value = mks
        standings.value = st
        // This device's own entry in the standings, matched by device id.
        val o = st.firstOrNull {
            // Compared ignoring case. myStanding is null when this device is not in the list.
            it.deviceId.equals(prefs.ensureDeviceId(), ignoreCase = true)
        }
        myStanding.value = o
        followMe.value = true
        // Tracking and follow-me start only after a successful join.
        RegattaTrackingService.start(context)
    }
    statusMsg.value = msg
}

// Runs after the background-location prompt; the join goes ahead even if it was denied.
private fun resumePendingJoin(
    t: com.example.safesail.i18n.AppStrings,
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
    if (pendingJoinAfterPerms.value) {
        pendingJoinAfterPerms.value = false
        // This message is shown only until the join completes; applyJoinResult always overwrites
        // statusMsg with the join's message.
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

private fun onForegroundGranted(
    t: com.example.safesail.i18n.AppStrings,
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
    // Any single grant is enough, for example coarse only with fine denied.
    if (granted.values.any { it }) {
        locationManager.start()
        // Background location is requested on its own, only after foreground access is held. This
        // marks a join as pending even if none was, so the background result always leads to a
        // join.
        if (!hasBackground(context)) {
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
        // Cleared on denial so a later background result cannot start a join.
        pendingJoinAfterPerms.value = false
        statusMsg.value = t.get("regatta_need_location")
    }
}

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
        // Foreground location is already held, so only the background prompt is needed; the join
        // stays pending for its result.
        !hasBackground(context) -> backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else -> {
            // Cleared before the join so a later permission result cannot start a second one.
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

private fun beginJoinFlow(
    t: com.example.safesail.i18n.AppStrings,
    prefs: AppPreferences,
    code: MutableState<String>,
    statusMsg: MutableState<String>,
    showDisclosure: MutableState<Boolean>,
) {
    // The trimmed, uppercased copy only decides whether the code is blank; performJoin later reads
    // code.value unchanged.
    val c = code.value.trim().uppercase()
    if (c.isBlank()) {
        statusMsg.value = t.get("regatta_enter_code")
        return
    }
    // A vessel name of only whitespace counts as missing.
    if (prefs.communityVesselName.trim().isEmpty()) {
        statusMsg.value = t.get("regatta_need_vessel")
        return
    }
    // No permission is requested and nothing is marked pending until the disclosure is accepted.
    showDisclosure.value = true
}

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
    // The disclosure dialog is closed before any permission prompt, so it is not left showing
    // behind the system dialogs.
    showDisclosure.value = false
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip straight
    // to the location steps.
    if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        // Returns before pendingJoinAfterPerms is set, so this call neither marks a join as
        // pending nor reaches the location prompts.
        return
    }
    // Set before any prompt so the permission result handlers know a join is waiting; each path
    // clears it before running performJoin, so one click joins at most once.
    pendingJoinAfterPerms.value = true
    when {
        !hasFine(context) -> foregroundLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
        // Foreground location is already held here, so pendingJoinAfterPerms stays true and
        // resumePendingJoin runs the join after this prompt.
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
