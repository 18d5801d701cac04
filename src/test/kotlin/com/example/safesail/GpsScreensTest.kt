/*
 * Tests the Navigation and Emergency screens on fixes fed through Android's LocationManager under
 * Robolectric. Navigation must show coordinates, speed, course and a fix-quality label that
 * depends on accuracy, and stop taking fixes once the screen is left. Emergency mode refuses to
 * open until an emergency phone is set, then shows the latest fix and starts the dial and share
 * activities, which are read back as intents from the Robolectric activity shadow.
 */
package com.example.safesail

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.safesail.location.SafeSailLocationManager
import com.example.safesail.util.GeoMath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Emergency and Navigation, on fixes fed through Android's LocationManager. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GpsScreensTest {
    @get:Rule(order = 0) val fresh = FreshApp(*LOCATION)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun navigationShowsTheFixAndStopsWhenLeft() {
        compose.passSplash()
        compose.openCard("Navigation")
        compose.onNodeWithText("NO GPS").assertExists()

        // A 3 m accuracy reads as GPS FIX; 5 m/s gives 9.7 kn, and bearing 90 shows as "90°" on
        // two nodes.
        feedFix(59.3293, 18.0686, accuracy = 3f, speedMs = 5f, bearing = 90f)
        compose.onNodeWithText("GPS FIX").assertExists()
        compose.onNodeWithText(GeoMath.formatCoord(59.3293, true)).assertExists()
        compose.onNodeWithText(GeoMath.formatCoord(18.0686, false)).assertExists()
        compose.onNodeWithText("9.7 kn").assertExists()
        assertEquals(2, compose.onAllNodesWithText("90°").fetchSemanticsNodes().size)

        // A 12 m accuracy reads as GPS WEAK; southern latitude 33.8570 becomes 33° and 0.857 × 60
        // = 51.420 minutes S, and 151.2150 E becomes 151°12.900'.
        feedFix(-33.8570, 151.2150, accuracy = 12f, speedMs = 0f, bearing = 270f)
        compose.onNodeWithText("GPS WEAK").assertExists()
        compose.onNodeWithText("33°51.420' S").assertExists()
        compose.onNodeWithText("151°12.900' E").assertExists()
        compose.onNodeWithText("Accuracy ±12 m").assertExists()

        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        feedFix(10.0, 10.0)
        // After leaving Navigation, the fix at 10.0 is not taken up: the shared state still holds
        // the last latitude seen on the screen.
        assertEquals(-33.8570, SafeSailLocationManager.get(compose.activity).state.value.latitude!!, 1e-9)
    }

    @Test
    fun emergencyNeedsAPhoneThenShowsCallsAndSharesThePosition() {
        compose.passSplash()
        compose.onNodeWithText("EMERGENCY").performClick()
        compose.onNodeWithText("ENTER EMERGENCY MODE").performClick()
        compose.onNodeWithText("Emergency phone not set").assertExists()
        compose.onNodeWithText("OK").performClick()

        // Setting the phone through preferences lets the second attempt enter emergency mode.
        SafeSailApplication.instance.preferences.emergencyPhone = "+40700111222"
        feedFix(45.1, 29.2, accuracy = 8f)
        // Of the two fixes, the later one at 4 m accuracy is the one shown.
        feedFix(45.12345, 29.54321, accuracy = 4f)
        compose.onNodeWithText("ENTER EMERGENCY MODE").performClick()
        compose.onNodeWithText("45.12345").assertExists()
        compose.onNodeWithText("29.54321").assertExists()
        compose.onNodeWithText("Accuracy ±4 m").assertExists()
        compose.onNodeWithText("Emergency phone: +40700111222").assertExists()

        val activity = shadowOf(compose.activity)
        compose.onNodeWithText("CALL").performClick()
        val dial = activity.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The plus sign of the number is percent-encoded in the tel: URI.
        assertEquals("tel:%2B40700111222", dial.data.toString())

        compose.onNodeWithText("SHARE").performClick()
        @Suppress("DEPRECATION")
        val send = activity.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("LAT: 45.12345") && text.contains("LON: 29.54321"))

        // Index 0 takes the first of the nodes bearing the exit text; after exiting, the entry
        // button is back.
        compose.onAllNodesWithText("EXIT EMERGENCY MODE")[0].performClick()
        compose.onNodeWithText("ENTER EMERGENCY MODE").assertExists()
    }
}
