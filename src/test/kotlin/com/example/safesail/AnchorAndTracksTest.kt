/*
 * Drives the Anchor Alarm and Track History screens end to end through Compose semantics, the
 * osmdroid MapView overlays and Robolectric shadows. Map taps are built as raw MotionEvents and
 * handed straight to the map's MapEventsOverlay, and the anchor is read back from the Marker
 * titled "Anchor". The first test runs a full anchor watch from setup through the alarm to the
 * saved track, then finds that track in the history. The second seeds two tracks straight into the
 * DAO before the activity shows them, then checks ordering, formatting, the route overlays and
 * deletion.
 */
package com.example.safesail

import android.Manifest
import android.app.NotificationManager
import android.os.SystemClock
import android.os.Vibrator
import android.os.VibratorManager
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import com.example.safesail.data.db.TrackEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Anchor Alarm and the saved tracks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AnchorAndTracksTest {
    /**
     * JUnit runs the lower-ordered rule as the outer one, so the FreshApp setup runs before the
     * compose rule launches MainActivity.
     */
    @get:Rule(order = 0) val fresh = FreshApp(*LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun closeMaps() = compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED).let { }

    /**
     * Throws NoSuchElementException if no Marker titled "Anchor" is among the overlays, which
     * fails the calling assertion.
     */
    private fun anchorAt(): GeoPoint =
        compose.mapView().overlays.filterIsInstance<Marker>().first { it.title == "Anchor" }.position

    /**
     * Returns the point the projection gives for the tapped pixel, so the caller can compare it
     * with where the anchor actually moved.
     */
    private fun tapMap(x: Float, y: Float): GeoPoint {
        val map = compose.mapView()
        val event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0)
        // single() expects exactly one MapEventsOverlay on the map; a second or a missing one
        // fails the test here.
        map.overlays.filterIsInstance<MapEventsOverlay>().single().onSingleTapConfirmed(event, map)
        compose.waitForIdle()
        return map.projection.fromPixels(x.toInt(), y.toInt()) as GeoPoint
    }

    @Test
    fun anchorWatchAlarmsOutsideTheRadiusAndSavesItsSwingPath() {
        compose.passSplash()
        compose.openCard("Anchor Alarm")
        // Before any fix, the screen has no anchor and asks for a tap.
        compose.onNodeWithText("Tap map to set anchor").assertExists()
        // The first fix places the anchor on the boat, so the anchor reads 43.0 before any tap.
        feedFix(43.0, 16.0)
        compose.onNodeWithText("Ready — adjust radius & Start").assertExists()
        assertEquals(43.0, anchorAt().latitude, 1e-9)

        // Before Start, a tap moves the anchor to the tapped point, and "Center = me" puts it back
        // on the last fix.
        val tapped = tapMap(100f, 100f)
        assertEquals(tapped.latitude, anchorAt().latitude, 1e-9)
        compose.onNodeWithText("Center = me").performClick()
        assertEquals(43.0, anchorAt().latitude, 1e-9)

        // The radius slider is the only node with a SetProgress action; setting it to 10 shows "10
        // m".
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        compose.onNodeWithText("10 m").assertExists()
        compose.onNodeWithText("Start").performClick()
        compose.onNodeWithText("INSIDE").assertExists()
        // Once the watch runs, a tap no longer moves the anchor.
        tapMap(100f, 100f)
        assertEquals(43.0, anchorAt().latitude, 1e-9)

        // 0.00005° of latitude is about 5.6 m north, inside the 10 m radius, so no notification is
        // posted yet.
        feedFix(43.00005, 16.0)
        compose.onNodeWithText("INSIDE").assertExists()
        val manager = compose.activity.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        assertTrue(notifications.allNotifications.isEmpty())

        // 0.0003° of latitude is about 33.4 m, beyond 10 m, so the state flips to OUTSIDE, one
        // notification is posted on the "anchor_alarm" channel and the vibrator runs.
        feedFix(43.0003, 16.0)
        compose.onNodeWithText("OUTSIDE").assertExists()
        assertEquals(1, notifications.allNotifications.size)
        assertTrue(manager.getNotificationChannel("anchor_alarm") != null)
        val vibrator: Vibrator = compose.activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        assertTrue(shadowOf(vibrator).isVibrating)

        compose.onNodeWithText("Stop").performClick()
        // Saving happens asynchronously after Stop; the three points are the fixes at 43.0,
        // 43.00005 and 43.0003.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Anchor watch saved · 3 pts", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val saved = runBlocking { SafeSailApplication.instance.database.trackDao().observeAll().first() }.single()
        assertTrue(saved.name.startsWith("Anchor "))
        // The swing path is 5.6 m plus 27.8 m, about 33.4 m, stored in nautical miles (1852 m
        // each), with half a metre of tolerance.
        assertEquals(33.4 / 1852, saved.distanceNm, 0.5 / 1852)
        compose.onNodeWithText("Clear path").performClick()
        compose.onNodeWithText("Clear path").assertDoesNotExist()

        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.openCard("Track History")
        compose.onNodeWithText(saved.name).assertExists()
    }

    @Test
    fun historyListsNewestFirstOpensTheRouteAndDeletes() {
        val dao = SafeSailApplication.instance.database.trackDao()
        // Three points in the JSON form the route, so the opened track must draw a three-point
        // Polyline.
        val points = """[{"lat":43.0,"lon":16.0},{"lat":43.01,"lon":16.01},{"lat":43.02,"lon":16.0}]"""
        runBlocking {
            // The two rows differ in their third field, 1_000 against 2_000, and the list puts the
            // larger value first.
            dao.upsert(TrackEntity("a", "Older run", 1_000L, points, 1.25, 125.0))
            dao.upsert(TrackEntity("b", "Newer run", 2_000L, points, 0.5, 3725.0))
        }
        compose.passSplash()
        compose.openCard("Track History")
        val names = compose.screenTexts().filter { it.endsWith(" run") }
        assertEquals(listOf("Newer run", "Older run"), names)
        // The sixth field is read as seconds: 125 s shows as "2m 05s", and 3725 s (one hour plus
        // 125 s) as "1h 02m", dropping the seconds.
        compose.onNodeWithText("1.25 NM · 2m 05s").assertExists()
        compose.onNodeWithText("0.50 NM · 1h 02m").assertExists()

        compose.onNodeWithText("Older run").performClick()
        // runCatching covers the moment before the route's MapView exists, when mapView() would
        // throw.
        compose.waitUntil(5_000) { runCatching { compose.mapView().overlays.any { it is Polyline } }.getOrDefault(false) }
        val overlays = compose.mapView().overlays
        assertEquals(3, overlays.filterIsInstance<Polyline>().single().actualPoints.size)
        assertEquals(listOf("Start", "End"), overlays.filterIsInstance<Marker>().map { it.title })
        compose.activity.onBackPressedDispatcher.onBackPressed()

        // The first Delete button belongs to the top row, the newer run; deleting the second
        // leaves the empty-list text.
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.onNodeWithText("Newer run").assertDoesNotExist()
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.onNodeWithText("No saved tracks yet").assertExists()
    }
}
