/*
 * Holds the reminder bit packing and small composables for the document editor form. They include
 * an outlined, clickable form row and text labels for the buttons, the due date and the reminder
 * options. The labels take the string table as a parameter instead of reading the composition
 * local, so the caller decides which language they show.
 */
package com.example.safesail.ui.documents

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.i18n.AppStrings
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Reminder choices packed into BoatDocumentEntity.remindMask. */
object DocumentRemindMask {
    /**
     * Each choice has its own bit: first is 1, second is 2 and third is 4. First and third
     * together give 5, and no choice gives 0, which the list treats as no reminder.
     */
    fun from(first: Boolean, second: Boolean, third: Boolean): Int =
        (if (first) 1 else 0) or (if (second) 2 else 0) or (if (third) 4 else 0)
}

/** A labelled form row; the outline turns white while the row is active. */
@Composable
internal fun FormRowOutline(
    label: String,
    notesRow: Boolean,
    active: Boolean,
    onInteract: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The border colour marks the active row, and the whole row is clickable through onInteract.
    // Notes rows get more vertical padding than single-line rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, if (active) SafeSailWhite else SafeSailGray, RoundedCornerShape(10.dp))
            .clickable(onClick = onInteract)
            .padding(horizontal = 10.dp, vertical = if (notesRow) 8.dp else 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, color = SafeSailGray, fontSize = 11.sp)
        content()
    }
}

@Composable
internal fun CancelLabel(t: AppStrings) {
    Text(t.cancel)
}

@Composable
internal fun ConfirmLabel(t: AppStrings) {
    Text(t.save)
}

@Composable
internal fun DueDateLabel(dueMillis: MutableLongState) {
    // Reading longValue here makes the label recompose when the chosen date changes. The format
    // matches the dates on the list rows.
    Text(SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(dueMillis.longValue)))
}

@Composable
internal fun Remind1Label(strings: AppStrings) {
    // The three reminder labels show the day_1, day_3 and day_5 strings in the same order as the
    // mask bits.
    Text(strings["day_1"])
}

@Composable
internal fun Remind3Label(strings: AppStrings) {
    Text(strings["day_3"])
}

@Composable
internal fun Remind5Label(strings: AppStrings) {
    Text(strings["day_5"])
}

/**
 * Shows the same cancel text as CancelLabel, just as ButtonLabel shows the same save text as
 * ConfirmLabel.
 */
@Composable
internal fun TextButtonLabel(strings: AppStrings) {
    Text(strings.cancel)
}

@Composable
internal fun ButtonLabel(strings: AppStrings) {
    Text(strings.save)
}
