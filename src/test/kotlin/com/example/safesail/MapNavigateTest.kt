/*
 * Tests Map Navigate: waypoints set by map taps, the steering advice, the sea-mark tile layer,
 * track recording and community hazard marks synced with a stub server. The hazards address is
 * passed as a system property before the activity opens, so each test picks the stub or an
 * unreachable address. Fixes come in through feedFix, and taps are projected from coordinates to
 * pixels and handed to the map's overlay manager the way the MapView dispatches them. One test
 * draws a cardinal mark icon with native graphics and checks its colours by sampling pixels.
 */
package com.example.safesail

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.example.safesail.stubs.HazardStub
import com.example.safesail.ui.map.MapMarkerIcons
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Map Navigate with waypoints, steering, sea marks, track recording and community marks. */
@RunWith(RobolectricTestRunner::class)
class MapNavigateTest {
    /**
     * The fresh-app rule is the outer one, so its setup runs before the activity starts.
     */
    @get:Rule(order = 0) val fresh = FreshApp(*LOCATION)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read at each use, so the current application's preferences are always the ones checked.
     */
    private val prefs get() = SafeSailApplication.instance.preferences

    @After
    fun closeMap() {
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
    }

    @Test
    fun waypointsSteerSeaAndARecordedTrack() {
        // Starts a stub hazard server and points the screen at it; the "Marks: 0" count proves the
        // first sync finished.
        openMapNavigate(HazardStub.start().url)
        fix(54.0, 10.0)
        compose.waitForText("Marks: 0")
        compose.onNodeWithText("No route • tap map for WP").assertExists()

        // A tap does nothing until the Free mode is on, and the screen says so.
        tapMap(54.004, 10.0)
        compose.waitForText("Press Free first, then tap map")
        click("Free")
        tapMap(54.004, 10.0)
        compose.waitForText("WP 1 added")
        tapMap(54.004, 10.004)
        compose.waitForText("WP 2 added")
        assertEquals(2, prefs.loadMapWaypoints().size)
        compose.onNodeWithText("Active: WP 1").assertExists()
        compose.onNodeWithText("Steer compass to 0°").assertExists()
        compose.onNodeWithText("Next WP 2").assertExists()
        val wps = mapView().overlays.filterIsInstance<Marker>().filter { it.title.startsWith("WP") }
        // The active waypoint's icon is drawn wider than the next one's.
        assertTrue(wps[0].icon.intrinsicWidth > wps[1].icon.intrinsicWidth)
        assertTrue(mapView().overlays.any { it is Polyline })

        click("REC TRACK")
        // WP 1 lies due north, so heading 90° needs a left turn of 90° and heading 0° needs none.
        fix(54.0005, 10.0, speed = 3f, bearing = 90f)
        compose.onNodeWithText("Turn left 90°").assertExists()
        fix(54.001, 10.0, speed = 3f, bearing = 0f)
        compose.onNodeWithText("Hold course").assertExists()
        // Heading 300° is 60° left of north, so the advice is a right turn of about 60°.
        fix(54.0015, 10.0, speed = 3f, bearing = 300f)
        // The waypoint stands where the tap fell, a hair off due north.
        compose.onNodeWithText("Turn right ", substring = true).assertExists()
        click("STOP REC")
        compose.onNodeWithText("Give your track a name.").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("Evening sail")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Track saved: Evening sail")
        val track = runBlocking { SafeSailApplication.instance.database.trackDao().observeAll().first() }.single()
        assertEquals("Evening sail", track.name)
        assertTrue(track.pointsJson.contains("\"lat\":54.001") && track.pointsJson.contains("\"lon\":10.0"))
        // The three recorded fixes span 0.001° of latitude, about 111 m, or 0.06 NM.
        assertEquals(0.06, track.distanceNm, 0.005)

        // Near WP 1 the second becomes active.
        fix(54.0038, 10.0, speed = 3f, bearing = 0f)
        // At 54.0038 the boat is about 22 m from WP 1, close enough for WP 2 to become active and
        // the last on the route.
        compose.onNodeWithText("Active: WP 2").assertExists()
        compose.onNodeWithText("Final waypoint").assertExists()

        click("Sea")
        compose.onNodeWithText("Sea ON").assertExists()
        // Turning sea marks on adds a TilesOverlay to the map.
        assertTrue(mapView().overlays.any { it is TilesOverlay })

        click("REC TRACK")
        click("STOP REC")
        // Starting and stopping recording with no fixes in between leaves nothing worth saving.
        compose.onNodeWithText("Too few points to save").assertExists()

        // The waypoints come back when the screen opens again; the boat is still at WP 1.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Map Navigate").performClick()
        // The waypoints come back from preferences; Undo removes the last one, leaving WP 1 as the
        // final waypoint.
        compose.onNodeWithText("Active: WP 2").assertExists()
        click("Undo")
        compose.onNodeWithText("Active: WP 1").assertExists()
        compose.onNodeWithText("Final waypoint").assertExists()
        assertEquals(1, prefs.loadMapWaypoints().size)
        click("Clear")
        compose.onNodeWithText("Marks cleared").assertExists()
        compose.onNodeWithText("No route • tap map for WP").assertExists()
        assertTrue(prefs.loadMapWaypoints().isEmpty())
    }

    @Test
    fun communityMarksAreAddedListedAndReportedUntilRemoved() {
        openMapNavigate(HazardStub.start().url)
        fix(43.0, 16.0)
        compose.waitForText("Marks: 0")

        click("ADD MARK (buoy / cardinal / hazard…)")
        // The first text field of the mark dialog takes the description; placing at my GPS puts
        // the mark at the boat's fix.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Rock awash")
        compose.onNodeWithText("Place hazard at my GPS").performClick()
        compose.waitForText("Marks: 1")
        compose.onNodeWithText("Mark added — thank you").assertExists()

        click("ADD MARK (buoy / cardinal / hazard…)")
        // The second field is the depth; choosing Depth then waits for a map tap to place it.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("4.5")
        click("Depth")
        compose.onNodeWithText("Tap map to place Depth — button to cancel").assertExists()
        tapMap(43.0, 16.004)
        compose.waitForText("Marks: 2")

        // Tapping the placed mark opens its details, including the false-report count out of 3.
        tapMap(43.0, 16.004)
        compose.onNodeWithText("Depth: 4.5 m").assertExists()
        compose.onNodeWithText("False reports: 0 / 3").assertExists()
        // The same device id may report only once; each new id adds one, and the third report
        // removes the mark.
        report("Reported (1 / 3)")
        report("You already reported this mark")
        prefs.communityDeviceId = "second-boat"
        report("Reported (2 / 3)")
        prefs.communityDeviceId = "third-boat"
        report("Mark removed after 3 reports")
        compose.waitForText("Marks: 1")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun northCardinalIsBlackOverYellowAndSouthYellowOverBlack() {
        // Samples the pixel in the middle of the top quarter and of the bottom quarter; a red
        // channel above 128 is read as yellow, since black has no red.
        fun halves(kind: String) = (MapMarkerIcons.communityMark(compose.activity, kind) as BitmapDrawable).bitmap
            .let { listOf(it.getPixel(it.width / 2, it.height / 4), it.getPixel(it.width / 2, it.height * 3 / 4)) }
            .map { if (Color.red(it) > 128) "yellow" else "black" }
        assertEquals(listOf("black", "yellow"), halves("cardinal_n"))
        assertEquals(listOf("yellow", "black"), halves("cardinal_s"))
    }

    @Test
    fun aBadDepthAndAServerThatIsDownAreShown() {
        // Port 1 on the loopback address has no server listening, so both the sync and the add
        // fail.
        openMapNavigate("http://127.0.0.1:1")
        fix(40.0, 5.0)
        compose.waitForText("Marks sync failed")

        click("ADD MARK (buoy / cardinal / hazard…)")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("deep")
        click("Depth")
        // A depth that is not a number is rejected as soon as Depth is chosen; placing by GPS
        // still tries the server and fails.
        compose.onNodeWithText("Enter a valid depth in metres").assertExists()
        compose.onNodeWithText("Place hazard at my GPS").performClick()
        compose.waitForText("Could not add mark")
    }

    private fun openMapNavigate(hazardsUrl: String) {
        // The screen reads the hazards address from this property, so it must be set before the
        // activity opens the screen.
        System.setProperty("safesail.hazards.url", hazardsUrl)
        compose.passSplash()
        compose.onNodeWithText("Map Navigate").performClick()
        compose.onNodeWithText("Navigate").assertExists()
    }

    private fun click(text: String) {
        // Scrolling first brings buttons further down the panel on screen before the click.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Taps the mark at the point, reports it as not true and waits for the answer. */
    private fun report(answer: String) {
        tapMap(43.0, 16.004)
        compose.onNodeWithText("Not true — report").performClick()
        compose.waitForText(answer)
    }

    /**
     * Waits for the UI to settle so the next assertion sees the fix's effect.
     */
    private fun fix(lat: Double, lon: Double, speed: Float = 0f, bearing: Float = 0f) {
        feedFix(lat, lon, speedMs = speed, bearing = bearing)
        compose.waitForIdle()
    }

    private fun mapView() = compose.mapView()

    /** A single tap on the map at the point, handed to the overlays as the MapView does. */
    private fun tapMap(lat: Double, lon: Double) {
        compose.runOnUiThread {
            val map = mapView()
            // Markers learn where they stand on screen when drawn.
            map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
            // Converts the coordinates to screen pixels with the current projection, so the tap
            // lands where the point is drawn.
            val p = map.projection.toPixels(GeoPoint(lat, lon), null)
            val up = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0)
            map.overlayManager.onSingleTapConfirmed(up, map)
        }
        compose.waitForIdle()
    }
}
