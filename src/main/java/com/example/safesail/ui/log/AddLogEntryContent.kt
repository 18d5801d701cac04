/*
 * Builds the body of the new log entry form: labelled title and notes fields, a card with two
 * switches and a GPS readout, and a Cancel and Save row. AddLogEntryContent implements the
 * composable function type (ColumnScope) -> Unit, so the dialog builds one and calls invoke with
 * the scaffold's column scope. Every keystroke and toggle writes straight into the passed-in state
 * holders, and recomposition reads them back, so the widgets hold no text or flags of their own.
 * Save reads all four holders at click time and hands them to onSave; Cancel only calls onDismiss.
 */
package com.example.safesail.ui.log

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
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.i18n.AppStrings
import com.example.safesail.ui.theme.SafeSailBlack
import com.example.safesail.ui.theme.SafeSailCard
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite

/**
 * Fills a ColumnScope slot as a plain class. The caller owns the four MutableState holders; this
 * class only reads and writes them. lat, lon, sog and cog are fixed at construction, so the GPS
 * line changes only when a new instance is built.
 */
class AddLogEntryContent(
    private val strings: AppStrings,
    private val titleState: MutableState<String>,
    private val notesState: MutableState<String>,
    private val locationHasFix: Boolean,
    private val lat: Double?,
    private val lon: Double?,
    private val sog: Double,
    private val cog: Double,
    private val includePositionState: MutableState<Boolean>,
    private val includeSogCogState: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val onSave: (title: String, notes: String, includePosition: Boolean, includeSogCog: Boolean) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Lays out a full-height column whose scrolling part takes whatever height the button row
     * leaves, so Cancel and Save stay pinned at the bottom however long the notes get.
     */
    @Composable
    override fun invoke(scaffoldScope: ColumnScope) {
        // navigationBarsPadding keeps the button row clear of the system navigation bar, which the
        // dialog lets content draw behind.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SafeSailBlack)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
        ) {

            // weight(1f) gives this column the height left after the button row is measured, and
            // verticalScroll then scrolls the fields inside that height.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // All labels come from strings.get by key, so the form follows the app's language.
                Text(
                    text = strings.get("title"),
                    color = SafeSailGray,
                    fontSize = 13.sp
                )

                // The field is controlled: it shows titleState.value and each edit writes back to
                // it, so text typed here is what Save reads later.
                DarkField(
                    value = titleState.value,
                    onValueChange = { titleState.value = it },
                    placeholder = strings.get("title_placeholder")
                )

                Text(
                    text = strings.get("notes"),
                    color = SafeSailGray,
                    fontSize = 13.sp
                )

                // The notes field starts at 12 lines tall and grows as text is added. The outer
                // column scrolls, not the field.
                DarkField(
                    value = notesState.value,
                    onValueChange = { notesState.value = it },
                    placeholder = strings.get("notes_placeholder"),
                    singleLine = false,
                    minLines = 12
                )

                // Rounded card that groups the two switches with the GPS line beneath them.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SafeSailCard, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The weighted label takes the free width and pushes the switch to the right
                    // edge.
                    Row {
                        Text(
                            text = strings.get("include_position"),
                            color = SafeSailWhite,
                            modifier = Modifier.weight(1f)
                        )
                        // Its starting position comes from whatever the caller put in
                        // includePositionState; toggling only writes the state and sends nothing
                        // until Save.
                        Switch(
                            checked = includePositionState.value,
                            onCheckedChange = { includePositionState.value = it },
                            colors = SwitchDefaults.colors(
                                checkedTrackColor = Color(0xFF4CAF50)
                            )
                        )
                    }
                    // Same layout for the SOG and COG switch, backed by includeSogCogState.
                    Row {
                        Text(
                            text = strings.get("include_sog_cog"),
                            color = SafeSailWhite,
                            modifier = Modifier.weight(1f)
                        )
                        Switch(
                            checked = includeSogCogState.value,
                            onCheckedChange = { includeSogCogState.value = it },
                            colors = SwitchDefaults.colors(
                                checkedTrackColor = Color(0xFF4CAF50)
                            )
                        )
                    }
                    // The readout needs a fix and both coordinates. Without them the waiting text
                    // shows, but the switches stay usable and onSave still gets their values.
                    if (locationHasFix && lat != null && lon != null) {
                        // Worked example: lat 59.3293, lon 18.0686, sog 5.26 and cog 87.6 print as
                        // "GPS 59.32930, 18.06860 • 5.3 kn • COG 88°".
                        Text(
                            "GPS %.5f, %.5f • %.1f kn • COG %.0f°".format(lat, lon, sog, cog),
                            color = SafeSailGray,
                            fontSize = 12.sp
                        )
                    } else {
                        // Shown whenever there is no fix or either coordinate is null.
                        Text(
                            strings.get("waiting_gps"),
                            color = SafeSailGray,
                            fontSize = 12.sp
                        )
                    }
                }
            }

            // Sits outside the scrolling column, so it is always visible; both buttons take
            // weight(1f) and split the width evenly.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Leaves every state holder as it is; whether the typed text survives depends on
                // the caller.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                ) {
                    Text(strings.get("cancel"))
                }
                // Title and notes are trimmed but not checked. A blank title reaches onSave as an
                // empty string.
                Button(
                    onClick = {
                        onSave(
                            titleState.value.trim(),
                            notesState.value.trim(),
                            includePositionState.value,
                            includeSogCogState.value
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4CAF50),
                        contentColor = Color.Black
                    )
                ) {
                    // Label only; the click above builds the arguments for onSave.
                    Text(strings.get("save"), fontSize = 15.sp)
                }
            }
        }
    }
}
