/*
 * Tests the Captain's Log list, its new-entry dialog and the entry detail screen, with fixes fed
 * in to fill the position, speed and course. Entries are written through the dialog's first two
 * text fields, saved, opened, deleted and checked again after the activity is recreated, which
 * reloads them from the database. A second test saves an entry with no fix and reads the stored
 * row to confirm it carries no position or speed and course.
 */
package com.example.safesail

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.safesail.ui.log.formatPosition
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Captain's Log, its new-entry dialog and the entry's detail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CaptainsLogTest {
    @get:Rule(order = 0) val fresh = FreshApp(*LOCATION)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The dialog's first text field is the title and the second the notes; replacing rather than
     * appending clears whatever was typed before.
     */
    private fun writeEntry(title: String, notes: String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(title)
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(notes)
    }

    @Test
    fun entriesAreAddedListedOpenedDeletedAndKept() {
        compose.passSplash()
        compose.openCard("Captain's Log")
        compose.onNodeWithText("No entries yet").assertExists()
        compose.onNodeWithText("Add entry").performClick()
        // With no fix yet, the dialog says it is waiting for GPS; Cancel closes it without saving.
        compose.onNodeWithText("Waiting for GPS…").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("New log entry").assertDoesNotExist()

        // 5 m/s is 5 × 3600 / 1852 ≈ 9.7 knots, and bearing 90 is shown as COG 90°.
        feedFix(45.12345, 29.54321, speedMs = 5f, bearing = 90f)
        compose.onNodeWithContentDescription("Add").performClick()
        writeEntry(" Morning ", "Wind rising")
        compose.onNodeWithText("GPS 45.12345, 29.54321 • 9.7 kn • COG 90°").assertExists()
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Morning")
        // The list shows the position rounded to four decimals, so 45.12345 appears as 45.1235.
        compose.onNodeWithText("📍 45.1235, 29.5432").assertExists()

        compose.onNodeWithContentDescription("Add").performClick()
        writeEntry("Harbour", "")
        // Flips the dialog's first toggle before saving; the assertion that follows only checks
        // that a second entry arrived.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Harbour")
        // The count "2" shows both saved entries; after one is deleted it reads "1".
        compose.onNodeWithText("2").assertExists()

        compose.onNodeWithText("Morning").performClick()
        compose.waitForText(formatPosition(45.12345, 29.54321))
        compose.onNodeWithText("SOG 9.7 kn  ·  COG 90° T").assertExists()
        compose.onNodeWithText("Wind rising").assertExists()
        compose.onNodeWithContentDescription("Delete").performClick()
        // Deleting from the detail screen returns to the list, where the entry disappears
        // asynchronously.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Morning")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("1").assertExists()

        compose.activityRule.scenario.recreate()
        compose.waitForText("Harbour")
        compose.onNodeWithText("Morning").assertDoesNotExist()
    }

    @Test
    fun anEntrySavedWithoutAFixStoresNoPosition() {
        compose.passSplash()
        compose.openCard("Captain's Log")
        compose.onNodeWithText("Add entry").performClick()
        writeEntry("Fog", "No GPS yet")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Fog")
        val entry = runBlocking { SafeSailApplication.instance.database.logEntryDao().observeAll().first() }.single()
        // Saved before any fix arrived, the row stores neither a position nor speed and course,
        // and the list shows no pin.
        assertFalse(entry.hasPosition)
        assertFalse(entry.hasSogCog)
        assertEquals("No GPS yet", entry.notes)
        compose.onNodeWithText("📍", substring = true).assertDoesNotExist()
    }
}
