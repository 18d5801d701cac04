/*
 * Shows a full-screen form for creating or editing a boat document and returns the edited values
 * through a callback. BoatDocumentEditorDialog seeds its local state from the existing entity, or
 * from defaults when there is none. The form rows, CategoryGrid and a date picker all write into
 * that state. Nothing leaves the dialog until the confirm button passes the values to onSave.
 * categoryLabel and CategoryGrid both read the shared CATEGORY_KEYS table, so a category's stored
 * value and its translation key are kept in one place.
 */
package com.example.safesail.ui.documents

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.safesail.data.db.BoatDocumentEntity
import com.example.safesail.i18n.AppStrings
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale

/**
 * Each pair maps the stored category value to its translation key, and the list order is the chip
 * order. With seven entries, CategoryGrid lays them out as a row of four and a row of three.
 */
private val CATEGORY_KEYS = listOf(
    "Insurance" to "cat_insurance",
    "Port" to "cat_port",
    "Safety" to "cat_safety",
    "Radio" to "cat_radio",
    "Maintenance" to "cat_maintenance",
    "Legal" to "cat_legal",
    "Other" to "cat_other",
)

// Falls back to the raw category when it has no translation key.
fun categoryLabel(category: String, t: AppStrings) =
    CATEGORY_KEYS.firstOrNull { it.first == category }?.let { t.get(it.second) } ?: category

/**
 * Cancelling, dismissing and saving are all handed to the caller, and the dialog does not hide
 * itself after onSave. Whether it closes depends on the caller no longer composing it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoatDocumentEditorDialog(
    existing: BoatDocumentEntity?,
    onDismiss: () -> Unit,
    onSave: (title: String, category: String, dateMillis: Long, notes: String, remindMask: Int, syncCalendar: Boolean) -> Unit,
) {
    val t = LocalAppStrings.current
    // remember has no keys, so the fields are seeded once from existing; if a different entity
    // arrives while the dialog is still composed, the fields keep their edited values.
    var title by remember { mutableStateOf(existing?.title ?: "") }
    // A new document starts on the first category. A stored category missing from CATEGORY_KEYS
    // leaves no chip selected but is still saved unchanged unless the user picks another chip.
    var category by remember { mutableStateOf(existing?.category ?: "Insurance") }
    // A new document defaults to the current instant, time of day included. The value becomes a
    // local start of day only after a pick in the date picker.
    var dateMillis by remember { mutableLongStateOf(existing?.dueDateMillis ?: System.currentTimeMillis()) }
    var notes by remember { mutableStateOf(existing?.notes ?: "") }
    // Calendar sync is on by default for new documents and follows the stored flag otherwise.
    var syncCalendar by remember { mutableStateOf(existing?.syncToCalendar ?: true) }
    // Reminder flags are single bits of the stored mask; a new document starts with only the first one set.
    var r1 by remember { mutableStateOf(((existing?.remindMask ?: 1) and 1) != 0) }
    // Unlike r1, these bits default to off for a new document. For example, a stored mask of 5
    // gives r1 true (5 and 1 is 1), r3 false (5 and 2 is 0) and r5 true (5 and 4 is 4).
    var r3 by remember { mutableStateOf(((existing?.remindMask ?: 0) and 2) != 0) }
    var r5 by remember { mutableStateOf(((existing?.remindMask ?: 0) and 4) != 0) }
    var showDatePicker by remember { mutableStateOf(false) }
    // This is rebuilt on every recomposition, so the chip labels follow the current strings while
    // the stored values stay fixed.
    val categories = CATEGORY_KEYS.map { (value, key) -> value to t.get(key) }

    BackHandler(enabled = false) { onDismiss() }

    // Turning off usePlatformDefaultWidth lets the scaffold size itself instead of taking the
    // platform's standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The heading key is chosen by whether an entity was passed in, so editing and adding
        // share one form.
        ScreenScaffold(
            title = t.get(if (existing == null) "add_document" else "edit_document"),
            onDismiss = onDismiss,
        ) {
            // These flags mark which text row is highlighted and are always set as a pair, so at
            // most one is true. Losing focus does not clear them, so the last row touched stays
            // active.
            var rowTitle by remember { mutableStateOf(false) }
            var rowNotes by remember { mutableStateOf(false) }

            Column(Modifier.fillMaxSize()) {
                // The weight gives this scrolling column all the height left over after the button
                // row, which keeps Cancel and Save visible however long the form grows.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    FormRowOutline(
                        label = t.get("title"),
                        notesRow = false,
                        active = rowTitle,
                        onInteract = {
                            rowTitle = true
                            rowNotes = false
                        },
                    ) {
                        // The title stays on one line, and its 32sp line height gives the row the
                        // same height as the other rows.
                        BasicTextField(
                            value = title,
                            onValueChange = { title = it },
                            singleLine = true,
                            textStyle = TextStyle(
                                color = SafeSailWhite,
                                fontSize = 13.sp,
                                lineHeight = 32.sp,
                            ),
                            cursorBrush = SolidColor(SafeSailWhite),
                            modifier = Modifier
                                .fillMaxWidth()
                                .onFocusChanged { state ->
                                    if (state.isFocused) {
                                        rowTitle = true
                                        rowNotes = false
                                    }
                                },
                        )
                    }

                    Text(t.get("category"), color = SafeSailWhite, style = MaterialTheme.typography.labelMedium)
                    CategoryGrid(
                        categories = categories,
                        selected = category,
                        onSelect = { category = it },
                    )

                    // This row is never highlighted; tapping either the row or the date text opens
                    // the picker.
                    FormRowOutline(
                        label = t.get("expiry_date"),
                        notesRow = false,
                        active = false,
                        onInteract = { showDatePicker = true },
                    ) {
                        // The formatter uses the device's default time zone, so it shows the local
                        // calendar day of dateMillis.
                        Text(
                            SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(dateMillis)),
                            color = SafeSailWhite,
                            fontSize = 13.sp,
                            modifier = Modifier.clickable { showDatePicker = true },
                        )
                    }

                    FormRowOutline(
                        label = t.get("notes"),
                        notesRow = true,
                        active = rowNotes,
                        onInteract = {
                            rowNotes = true
                            rowTitle = false
                        },
                    ) {
                        // The notes field grows from three to five visible lines and scrolls
                        // inside itself beyond that.
                        BasicTextField(
                            value = notes,
                            onValueChange = { notes = it },
                            minLines = 3,
                            maxLines = 5,
                            textStyle = TextStyle(color = SafeSailWhite, fontSize = 13.sp),
                            cursorBrush = SolidColor(SafeSailWhite),
                            modifier = Modifier
                                .fillMaxWidth()
                                .onFocusChanged { state ->
                                    if (state.isFocused) {
                                        rowNotes = true
                                        rowTitle = false
                                    }
                                },
                        )
                    }

                    Text(t.get("remind_me"), color = SafeSailWhite, style = MaterialTheme.typography.labelMedium)
                    // The checkbox order follows the reminder flags r1, r3 and r5, which are
                    // combined into the mask on save.
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = r1, onCheckedChange = { r1 = it })
                            Text("1 mo", color = SafeSailWhite)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = r3, onCheckedChange = { r3 = it })
                            Text("3 mo", color = SafeSailWhite)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = r5, onCheckedChange = { r5 = it })
                            Text("5 d", color = SafeSailWhite)
                        }
                    }
                    // This flag is only passed on to onSave; the dialog itself does nothing with
                    // the calendar.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = syncCalendar, onCheckedChange = { syncCalendar = it })
                        Text(t.get("sync_calendar"), color = SafeSailWhite)
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    Button(onClick = onDismiss) { CancelLabel(t) }
                    // Save stays disabled until the title has at least one non-whitespace
                    // character. Title and notes are trimmed before saving, so "  Policy " is
                    // saved as "Policy" and blank notes become an empty string.
                    Button(
                        enabled = title.isNotBlank(),
                        onClick = {
                            onSave(
                                title.trim(),
                                category,
                                dateMillis,
                                notes.trim(),
                                DocumentRemindMask.from(r1, r3, r5),
                                syncCalendar,
                            )
                        },
                    ) {
                        ConfirmLabel(t)
                    }
                }
            }
        }
    }

    if (showDatePicker) {
        // This state exists only while the picker is shown, so each opening starts from the
        // current dateMillis rather than from an earlier pick. The picker counts days from UTC
        // midnight, while dateMillis and the rows read the device's time zone.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = Instant.ofEpochMilli(dateMillis).atZone(ZoneId.systemDefault())
                .toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        // Dismissing or cancelling closes the picker and leaves dateMillis unchanged.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // This reverses the conversion above: the picker's UTC midnight becomes
                        // local midnight of the same calendar day. For example, in a zone two
                        // hours ahead, the picked day is stored as 22:00 UTC on the previous day,
                        // which the row shows as the picked day. If nothing is selected,
                        // dateMillis stays as it was, but the picker still closes.
                        dateMillis = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    }
                    showDatePicker = false
                }) { ConfirmLabel(t) }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { CancelLabel(t) }
            },
        ) {
            DatePicker(state = state)
        }
    }
}

// Lays the category chips out four per row, padding short rows with empty cells.
@Composable
internal fun CategoryGrid(
    categories: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // chunked(4) never yields a row longer than four, which keeps the spacer count below from
    // going negative.
    val rows = categories.chunked(4)
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection is matched on the stored value, not on the translated label, so
                // switching the language keeps the right chip selected.
                rowItems.forEach { (value, label) ->
                    FilterChip(
                        selected = selected == value,
                        onClick = { onSelect(value) },
                        label = {
                            Text(
                                label,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        },
                        modifier = Modifier.weight(1f),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Color.White.copy(alpha = 0.2f),
                            selectedLabelColor = SafeSailWhite,
                            labelColor = SafeSailGray,
                        ),
                    )
                }
                // Each chip and spacer has weight 1, so a short row keeps the same chip width as a
                // full row. With seven categories, the second row gets 4 - 3 = 1 spacer.
                repeat(4 - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
