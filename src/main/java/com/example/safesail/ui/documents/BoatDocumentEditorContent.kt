/*
 * Renders the full-screen form for creating or editing a boat document. Every field value lives in
 * a MutableState holder that the caller passes in, and this composable only reads and writes those
 * holders. A weighted, scrollable column holds the title, the category grid, the expiry-date
 * button, the notes, the calendar switch and three reminder chips, and a fixed Cancel/Save row
 * sits below it. The date button only raises showDatePicker. On save, the text is trimmed, the
 * reminder flags are packed into an Int and everything is handed to onSave.
 */
package com.example.safesail.ui.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.safesail.i18n.AppStrings
import com.example.safesail.ui.log.DarkField
import com.example.safesail.ui.theme.SafeSailBlack
import com.example.safesail.ui.theme.SafeSailCard
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite

/**
 * Declared on ColumnScope, so it can only be called from inside a Column's content lambda.
 */
@Composable
internal fun ColumnScope.BoatDocumentEditorContent(
    strings: AppStrings,
    categories: List<Pair<String, String>>,
    title: MutableState<String>,
    category: MutableState<String>,
    showDatePicker: MutableState<Boolean>,
    dueMillis: MutableLongState,
    notes: MutableState<String>,
    syncToCalendar: MutableState<Boolean>,
    remind1: MutableState<Boolean>,
    remind3: MutableState<Boolean>,
    remind5: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onSave: (String, String, Long, String, Int, Boolean) -> Unit
) {
    // navigationBarsPadding keeps the bottom button row above the system navigation bar.
    Column(
        Modifier
            .fillMaxSize()
            .background(SafeSailBlack)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // rememberScrollState keeps the scroll position across recompositions, so typing in a
        // field does not jump the form back to the top.
        val scroll = rememberScrollState()
        // weight(1f) gives this column only the height left after the unweighted button row is
        // measured. That keeps Cancel/Save pinned at the bottom while the fields scroll.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(strings["title"], color = SafeSailGray, fontSize = 13.sp)
            // The field shows title.value and writes each edit back into the holder. The visible
            // text changes only because that state write triggers recomposition.
            DarkField(title.value, { title.value = it }, strings["title_example"])
            Text(strings["category"], color = SafeSailGray, fontSize = 13.sp)
            // The grid receives the current selection and replaces category.value with whatever
            // string its callback reports.
            CategoryGrid(categories, category.value) { category.value = it }
            Column(
                Modifier.fillMaxWidth().background(SafeSailCard, RoundedCornerShape(14.dp)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(strings["expiry_date"], color = SafeSailGray, fontSize = 12.sp)
                // The click only sets showDatePicker to true. This composable never resets the
                // flag or writes dueMillis, so both are left to whoever observes that state.
                Button(
                    onClick = { showDatePicker.value = true },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.1f), contentColor = SafeSailWhite)
                ) { DueDateLabel(dueMillis) }
            }
            Text(strings["notes"], color = SafeSailGray, fontSize = 13.sp)
            // Notes span multiple lines and start at least eight lines tall, unlike the
            // single-line title field.
            DarkField(notes.value, { notes.value = it }, strings["notes_optional"], singleLine = false, minLines = 8)
            Column(
                Modifier.fillMaxWidth().background(SafeSailCard, RoundedCornerShape(14.dp)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row {
                    Text(strings["sync_calendar"], modifier = Modifier.weight(1f), color = SafeSailWhite)
                    Switch(
                        checked = syncToCalendar.value,
                        onCheckedChange = { syncToCalendar.value = it },
                        colors = SwitchDefaults.colors(checkedTrackColor = Color(0xFF4CAF50))
                    )
                }
                Text(strings["remind_me"], color = SafeSailGray, fontSize = 12.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip flips only its own flag, so any combination of the three
                    // reminders, including none, can be selected.
                    FilterChip(
                        selected = remind1.value,
                        onClick = { remind1.value = !remind1.value },
                        label = { Remind1Label(strings) },
                        modifier = Modifier.weight(1f)
                    )
                    FilterChip(
                        selected = remind3.value,
                        onClick = { remind3.value = !remind3.value },
                        label = { Remind3Label(strings) },
                        modifier = Modifier.weight(1f)
                    )
                    FilterChip(
                        selected = remind5.value,
                        onClick = { remind5.value = !remind5.value },
                        label = { Remind5Label(strings) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Dismissing does not clear the holders, so the values stay with the caller.
            TextButton(onClick = onDismiss, modifier = Modifier.weight(1f).height(48.dp)) { TextButtonLabel(strings) }
            // Example: with remind1 and remind5 on and remind3 off, the mask is 1 or 0 or 4 = 5;
            // all three on gives 7, none gives 0. The title and notes are trimmed, so "  Insurance
            // " becomes "Insurance", and a blank title arrives as an empty string. Category,
            // dueMillis and the sync flag pass through unchanged, and no check happens before
            // onSave.
            Button(
                onClick = {
                    // Reminder toggles packed into a bit mask: 1, 2 and 4.
                    val mask = (if (remind1.value) 1 else 0) or (if (remind3.value) 2 else 0) or (if (remind5.value) 4 else 0)
                    onSave(title.value.trim(), category.value, dueMillis.longValue, notes.value.trim(), mask, syncToCalendar.value)
                },
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50), contentColor = Color.Black)
            ) { ButtonLabel(strings) }
        }
    }
}
