/*
 * Starts the app from cold under Robolectric with native graphics, so the window can really be
 * drawn, and walks from the splash to Home, into a card and back. All four server addresses are
 * set in the constructor, before the rules run, pointing at local servers. Home's texts are
 * printed and a PNG is written, so running this test alone shows the start screen without a phone.
 */
package com.example.safesail

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.safesail.stubs.ForecastStub
import com.example.safesail.stubs.HazardStub
import com.example.safesail.stubs.RaceStub
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start, and the README's start command: splash, then Home, whose texts and picture it prints. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    init {
        // The app starts with the stand-in servers on this machine, as the tests run it.
        System.setProperty("safesail.race.url", RaceStub.start().url)
        // The weather and marine forecasts share one local server; ForecastStub answers both
        // endpoints, and its url is read after start().
        System.setProperty("safesail.forecast.url", ForecastStub.start().url)
        System.setProperty("safesail.marine.url", ForecastStub.url)
        System.setProperty("safesail.hazards.url", HazardStub.start().url)
    }

    @Test
    fun splashLeadsToHomeAndACardOpensItsScreen() {
        // With the clock paused, the splash text is still up; passSplash then moves past it.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Powered by Bluewake Labs").assertExists()
        compose.passSplash()

        val texts = compose.screenTexts()
        println("Home screen texts:\n" + texts.joinToString("\n") { "  $it" })
        assertTrue(texts.containsAll(listOf("SafeSail", "Navigation & Safety", "Map Navigate", "EMERGENCY")))
        // The path can be set with the safesail.screenshot system property; otherwise it goes
        // under target, relative to the working directory.
        val png = File(System.getProperty("safesail.screenshot", "target/home.png"))
        compose.screenshot(png)
        println("Screenshot: ${png.absolutePath}")

        compose.onNodeWithText("Navigation").performClick()
        // No fix has been fed in this test, so the Navigation screen shows its no-GPS state.
        compose.onNodeWithText("NO GPS").assertExists()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Navigation & Safety").assertExists()
    }
}
