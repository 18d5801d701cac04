/*
 * Tests the Boat Documents screen and the pure documentStatus rule that sorts a document into
 * EXPIRED, DUE_SOON or VALID. The UI test adds, filters, edits, deletes and reloads documents
 * through the dialog and date picker, and reads the Room DAO directly to check what was stored. It
 * runs in a time zone behind UTC so the date picker's day conversion is exercised. The rule test
 * feeds fixed instants around the due-soon window to pin down where each status begins.
 */
package com.example.safesail

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.safesail.ui.documents.DUE_SOON_DAYS
import com.example.safesail.ui.documents.DocFilter
import com.example.safesail.ui.documents.documentStatus
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Boat Documents, and the rule that tells expired and due-soon documents. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BoatDocumentsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so each call reaches the database of the current
     * application instance.
     */
    private val dao get() = SafeSailApplication.instance.database.boatDocumentDao()

    /**
     * Reads one snapshot of the stored documents by taking the first value the flow emits.
     */
    private fun docs() = runBlocking { dao.observeAll().first() }

    /**
     * Captured when the test instance is built, before the test changes the default zone, so the
     * After method can restore it.
     */
    private val zone = TimeZone.getDefault()

    /**
     * TimeZone.setDefault returns void, so the expression body is Unit as JUnit requires.
     */
    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun documentsAreAddedFilteredEditedDeletedAndKept() {
        // A time zone behind UTC, where the picker's UTC midnight is the evening before.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        compose.passSplash()
        compose.openCard("Boat Documents")
        compose.onNodeWithText("No documents yet").assertExists()

        // Due today: due soon.
        compose.onNodeWithText("Add document").performClick()
        // The first text field in the dialog is the title; the category chip "Port" is picked
        // without touching the date, which leaves the expiry on today and makes it DUE SOON.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Port fee")
        compose.onNodeWithText("Port").performClick()
        // Several "Save" nodes may exist at once; the last one fetched is the one on the topmost
        // dialog.
        compose.onAllNodesWithText("Save").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitForText("Port fee")
        compose.onNodeWithText("DUE SOON").assertExists()

        // A date in the past, typed in the date picker: expired.
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Insurance 2020")
        compose.onNodeWithText("Expiry date").performClick()
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        // The text-input mode takes digits as month, day and year, and the list shows the date
        // back as 15.01.2020.
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextReplacement("01152020")
        compose.onAllNodesWithText("Save").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // Two clicks: the first confirms the date picker, the second saves the document dialog
        // underneath.
        compose.onAllNodesWithText("Save").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitForText("Insurance 2020")
        compose.onNodeWithText("EXPIRED").assertExists()
        compose.onNodeWithText("· 15.01.2020", substring = true).assertExists()
        assertEquals(2, docs().size)

        // Index 1 takes the second node with the text "Expired"; with that filter on, the due-soon
        // "Port fee" is hidden, and "Soon" in turn hides the expired one.
        compose.onAllNodesWithText("Expired")[1].performClick()
        compose.onNodeWithText("Port fee").assertDoesNotExist()
        compose.onAllNodesWithText("Soon")[1].performClick()
        compose.onNodeWithText("Insurance 2020").assertDoesNotExist()
        compose.onNodeWithText("All").performClick()

        val before = docs().single { it.title == "Port fee" }
        compose.onNodeWithText("Port fee").performClick()
        compose.onNodeWithText("Edit document").assertExists()
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Marina fee")
        compose.onAllNodesWithText("Save").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitForText("Marina fee")
        val after = docs().single { it.id == before.id }
        // Editing replaces only the title; the id, creation time and category must stay the same,
        // and no second row is made.
        assertEquals(listOf("Marina fee", before.createdAtMillis, "Port"), listOf(after.title, after.createdAtMillis, after.category))
        assertEquals(2, docs().size)

        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.waitUntil(5_000) { docs().size == 1 }
        // Recreating the activity reloads from the database, so the deleted document must stay
        // gone.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Marina fee")
        compose.onNodeWithText("Insurance 2020").assertDoesNotExist()
    }

    @Test
    fun expiredAndDueSoonRulesAtTheirEdges() {
        val today = LocalDate.of(2026, 6, 15)
        // Builds an instant at the given hour of a local day in the system zone, so each case
        // tests the day boundary rather than a fixed UTC time.
        fun status(day: LocalDate, hour: Int = 12) =
            documentStatus(day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), today)
        // 23:00 the day before is already expired, and midnight of today counts as due soon.
        assertEquals(DocFilter.EXPIRED, status(today.minusDays(1), 23))
        assertEquals(DocFilter.DUE_SOON, status(today, 0))
        // The due-soon window runs through the whole day DUE_SOON_DAYS after today, even at 23:00;
        // midnight of the next day is VALID.
        assertEquals(DocFilter.DUE_SOON, status(today.plusDays(DUE_SOON_DAYS), 23))
        assertEquals(DocFilter.VALID, status(today.plusDays(DUE_SOON_DAYS + 1), 0))
    }
}
