/*
 * Drives the Settings and About screens through the UI and checks what lands in the app's
 * preferences after each tap. Rows are reached by position: type picks the nth editable text field
 * and tap the nth node with a given label, so both depend on the order in which the screen lays
 * out its phone, vessel and device-id rows. The language tests switch the table, leave the screen
 * with back and check Home in the new language, including a right-to-left layout and a recreated
 * activity.
 */
package com.example.safesail

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.safesail.i18n.AppLanguage
import com.example.safesail.i18n.AppStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings (its values and the language) and About. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val prefs get() = SafeSailApplication.instance.preferences

    /**
     * Save and Clear appear once per row, so index picks the row by its order among nodes with
     * that text; scrolling first brings rows below the fold into reach.
     */
    private fun tap(text: String, index: Int = 0) =
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /**
     * Fields are counted among nodes that accept text: 0 is the phone, 1 the vessel, 2 the device
     * id. Replacement overwrites whatever the field held.
     */
    private fun type(field: Int, text: String) =
        compose.onAllNodes(hasSetTextAction())[field].performScrollTo().performTextReplacement(text)

    @Test
    fun phoneVesselAndDeviceIdAreSavedAndCleared() {
        compose.passSplash()
        compose.openCard("Settings")

        // The surrounding spaces are typed on purpose; the saved value has them trimmed.
        type(0, " +40 700 111 222 ")
        tap("Save", 0)
        assertEquals("+40 700 111 222", prefs.emergencyPhone)
        tap("Clear", 0)
        assertEquals("", prefs.emergencyPhone)

        type(1, "Sea Wolf")
        tap("Save", 1)
        assertEquals("Sea Wolf", prefs.communityVesselName)
        tap("Clear", 1)
        assertEquals("", prefs.communityVesselName)

        val first = prefs.communityDeviceId
        tap("Generate")
        assertNotEquals(first, prefs.communityDeviceId)
        type(2, "my-boat-1")
        tap("Save", 2)
        assertEquals("my-boat-1", prefs.communityDeviceId)
        tap("Copy")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("my-boat-1", clipboard.primaryClip!!.getItemAt(0).text)
        tap("Clear", 2)
        // A cleared id is generated anew on the next read.
        assertNotEquals("my-boat-1", prefs.communityDeviceId)
    }

    @Test
    fun languageRedrawsTheAppRightToLeftAndSurvivesARestart() {
        val arabic = AppStrings.of(AppLanguage.ARABIC)
        compose.passSplash()
        compose.openCard("Settings")
        // The language is tapped by its name in its own script, as the list shows it even while
        // the screen is in English.
        tap("العربية")
        assertEquals("ar", prefs.appLanguageCode)
        compose.onNodeWithText(arabic.settings).assertExists()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText(arabic.homeTagline).assertExists()
        // Right to left: the logo, last in the header row, now sits on the left.
        val logo = compose.onNodeWithContentDescription(arabic.about).fetchSemanticsNode().boundsInRoot
        assertTrue(logo.right < compose.activity.window.decorView.width / 2)

        // The new activity that recreate builds must show Home in Arabic again, checked through
        // two of its texts.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        compose.onNodeWithText(arabic.homeTagline).assertExists()
        compose.onNodeWithText(arabic.mapNavigate).assertExists()
    }

    @Test
    fun italianReadsItsFullestTable() {
        val italian = AppStrings.of(AppLanguage.ITALIAN)
        compose.passSplash()
        compose.openCard("Settings")
        tap("Italiano")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.openCard(italian.windWaves)
        // Aggiorna is the refresh button's description in the Italian table, so the Wind & Waves
        // screen reads Italian, not only Settings.
        compose.onNodeWithContentDescription("Aggiorna").assertExists()
    }

    @Test
    fun aboutOpensFromTheLogo() {
        compose.passSplash()
        // The logo is found by its English content description, since no language has been chosen
        // in this test.
        compose.onNodeWithContentDescription("About").performClick()
        compose.onNodeWithText("Developed by Bluewake Labs").assertExists()
        compose.onNodeWithText("All rights reserved").assertExists()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Navigation & Safety").assertExists()
    }
}
