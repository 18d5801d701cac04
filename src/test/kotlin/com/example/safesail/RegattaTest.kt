/*
 * Drives the regatta screen through the UI under Robolectric, against the local race server that
 * RaceStub starts for each test instance. A join taps through the code field and the
 * background-tracking agreement, then answers the system permission prompts one by one. GPS fixes
 * then go in through LocationManager, the tracking service posts them, and serverHas polls
 * RaceService until the server holds them. The helpers share the compose rule, the English strings
 * and the app's preferences, so openRegatta comes before join, and allowPrompt is called once per
 * prompt, in the order the app raises them.
 */
package com.example.safesail

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Notification
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.example.safesail.data.race.RaceService
import com.example.safesail.i18n.AppLanguage
import com.example.safesail.i18n.AppStrings
import com.example.safesail.race.RegattaTrackingService
import com.example.safesail.stubs.RaceStub
import com.example.safesail.stubs.StubHttp
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The regatta, against the race server's stand-in (RaceStub, stubs/races.json). */
@RunWith(RobolectricTestRunner::class)
class RegattaTest {
    /**
     * Order 0 makes FreshApp the outer rule, so the app's singletons are emptied before the
     * compose rule (order 1) launches MainActivity; swapped, the activity could pick up another
     * test's database and location manager.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    init {
        // This runs in the constructor, before any rule, so the address is in place when the
        // activity starts; JUnit builds a new instance per test, so it runs once per test.
        System.setProperty("safesail.race.url", RaceStub.start().url)
    }

    private val t = AppStrings.of(AppLanguage.ENGLISH)
    /**
     * Captured at construction so restoreLocale can undo the Locale.GERMANY the tracking test
     * sets; otherwise the comma-decimal locale would carry into later tests in the same JVM.
     */
    private val locale = Locale.getDefault()
    private val app get() = SafeSailApplication.instance
    private val prefs get() = app.preferences

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    private fun openRegatta() {
        compose.passSplash()
        compose.openCard(t.regatta)
    }

    private fun join(code: String) {
        // Clearing matters when a test joins twice: otherwise the second code would be appended to
        // the first.
        compose.onNodeWithText(t["regatta_code"]).performTextClearance()
        compose.onNodeWithText(t["regatta_code"]).performTextInput(code)
        compose.onNodeWithText(t["regatta_join"]).performScrollTo().performClick()
        // Every tap on join is expected to raise the background-tracking agreement; if it does not
        // appear, this click fails the test.
        compose.onNodeWithText(t["regatta_bg_agree"]).performClick()
    }

    /** Waits for [condition], letting the main looper run what the server's answers posted to it. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        compose.waitForIdle()
        condition()
    }

    /** Answers the next permission prompt as a user who allows it; returns what it asked for. */
    private fun allowPrompt(): List<String> {
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // The permission request is an activity started for result; each call takes the next one
        // off the shadow's list, so it consumes exactly one prompt.
        val prompt = activity.nextStartedActivityForResult
        val names = prompt.intent.getStringArrayExtra(NAMES)!!
        // Granting in the shadow before delivering the result keeps checkSelfPermission in step
        // with the answer the app is about to read.
        shadowOf(app).grantPermissions(*names)
        activity.receiveResult(
            prompt.intent, Activity.RESULT_OK,
            Intent().putExtra(NAMES, names).putExtra(RESULTS, IntArray(names.size)),
        )
        return names.toList()
    }

    private fun fix(lat: Double, lon: Double) {
        feedFix(lat, lon, speedMs = 3f, bearing = 225f)
        compose.waitForIdle()
    }

    /** Waits until the race server holds [lat] as this device's position. */
    private fun serverHas(lat: Double) = waitFor {
        // Each poll fetches the live standings with a blocking call and looks only at this
        // device's row, matched by the id in preferences, comparing the latitude exactly.
        runBlocking { RaceService().live(CODE) }.standings.any { it.deviceId == prefs.communityDeviceId && it.lat == lat }
    }

    @Test
    fun joinSailPastAMarkSeeTheStandingsAndLeave() {
        prefs.communityVesselName = "Blue Heron"
        openRegatta()
        // Typed in lower case; the assertion on activeRaceCode below expects it stored in upper
        // case, as CODE.
        join("harbour1")
        // The prompts come in this order: notifications, then fine and coarse location together,
        // then background location alone, which Android asks for separately from foreground
        // location.
        assertEquals(listOf(POST_NOTIFICATIONS), allowPrompt())
        assertEquals(LOCATION.toList(), allowPrompt())
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), allowPrompt())
        compose.waitForText("Harbour Cup")
        assertEquals(CODE, prefs.activeRaceCode)

        // The system runs the tracking service that the join started; its heartbeats carry the fixes.
        val started = shadowOf(app).nextStartedService
        assertEquals(RegattaTrackingService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(RegattaTrackingService::class.java, started).create()
        fix(43.2951, 5.3601) // inside the start line's radius
        serverHas(43.2951)
        fix(43.2900, 5.3500)
        serverHas(43.2900)

        compose.mainClock.advanceTimeBy(5_000) // the next standings poll
        compose.waitForText("#1 · 1/3 · corr", substring = true)
        compose.onNodeWithText("Windward buoy").assertExists()
        compose.onNodeWithText("1.06 NM").assertExists()
        compose.onNodeWithText(t["regatta_show_standings"]).performClick()
        compose.onNodeWithText("Blue Heron").assertExists()
        compose.onNodeWithText("1/3").assertExists()

        // Reopening the screen rejoins the stored race.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.openCard(t.regatta)
        compose.waitForText("Harbour Cup")
        // The rejoin is done when it has started the tracking service again.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        compose.onNodeWithText(t["regatta_leave"]).performClick()
        assertEquals("", prefs.activeRaceCode)
        assertEquals(RegattaTrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        compose.onNodeWithText(t["regatta_join"]).assertExists()
        service.destroy()
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
    }

    @Test
    fun refusedJoinsShowTheirMessages() {
        // Granting everything up front means no permission prompt appears, so each join goes
        // straight on; join still taps the agreement.
        shadowOf(app).grantPermissions(*LOCATION, ACCESS_BACKGROUND_LOCATION, POST_NOTIFICATIONS)
        openRegatta()
        compose.onNodeWithText(t["regatta_join"]).performScrollTo().performClick()
        compose.onAllNodesWithText(t["regatta_enter_code"]).assertCountEquals(2) // the hint and the message
        compose.onNodeWithText(t["regatta_code"]).performTextInput("NOPE42")
        compose.onNodeWithText(t["regatta_join"]).performScrollTo().performClick()
        compose.onAllNodesWithText(t["regatta_need_vessel"]).assertCountEquals(2)

        prefs.communityVesselName = "Sea Breeze"
        join("NOPE42")
        compose.waitForText(t["regatta_join_failed"] + ": Unknown race code")
        prefs.communityVesselName = "Flying Dutchman"
        // The valid code with this vessel name is refused as not approved, so approval depends on
        // the vessel, not on the code.
        join(CODE)
        compose.waitForText(t["regatta_not_approved"])
        assertEquals("", prefs.activeRaceCode)
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
    }

    @Test
    fun trackingServiceSendsAHeartbeatPerFixWhileARaceIsStored() {
        shadowOf(app).grantPermissions(*LOCATION)
        // A device whose locale writes decimals with a comma still sends the server points.
        Locale.setDefault(Locale.GERMANY)
        // Joins through RaceService directly with tcc 1.1; ensureDeviceId makes sure an id exists,
        // so the heartbeat and the standings lookup below use the same one.
        runBlocking { RaceService().join(CODE, prefs.ensureDeviceId(), "Aurora", 1.1) }
        prefs.activeRaceCode = CODE
        val service = Robolectric.buildService(RegattaTrackingService::class.java).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(t["regatta_tracking_on"], notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        fix(43.2700, 5.3200)
        serverHas(43.2700)
        assertEquals(1.1, runBlocking { RaceService().live(CODE) }.standings.single { it.deviceId == prefs.communityDeviceId }.tcc, 0.0)

        prefs.activeRaceCode = ""
        // A fix after the code is cleared makes the service stop itself, which the wait below
        // checks.
        fix(43.2710, 5.3210)
        waitFor { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun aMarkWithoutItsRadiusGetsTheDefault() {
        // StubHttp answers every endpoint with this one body: an open regatta whose single mark
        // has no radius field.
        val server = object : StubHttp() {
            override fun handle(endpoint: String, params: Map<String, String>) = 200 to mapOf(
                "ok" to true,
                "regatta" to mapOf("id" to 1, "name" to "Bay Race", "join_code" to CODE, "status" to "open"),
                "marks" to listOf(mapOf("id" to 1, "seq" to 1, "type" to "start", "name" to "Start", "lat" to 43.0, "lon" to 5.0)),
            )
        }.start()
        val joined = runBlocking { RaceService(baseHost = server.url).join(CODE, "boat-1", "Aurora", 1.0) }
        // The missing radius comes back as 40 m from the client.
        assertEquals(40, joined.marks.single().radiusM)
    }

    private companion object {
        const val CODE = "HARBOUR1"
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
