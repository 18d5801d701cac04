/*
 * Renders one standings entry as a dark rounded card from a single RaceStanding. Rank sits left, a
 * weighted middle column holds name and detail, and speed sits right; the detail line switches on
 * the finished flag.
 */
package com.example.safesail.ui.regatta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.data.race.RaceStanding
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite

// Draws one row of the race standings: rank, name with progress or corrected time, and speed.
@Composable
private fun StandingRow(row: RaceStanding) {
    // Clipping before background makes the fill follow the rounded corners; padding last keeps the
    // inset inside the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1A1A1A))
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text("#${row.rank}", color = Color(0xFF4FC3F7), fontWeight = FontWeight.Bold)
        // Weight 1f gives this column all width left after rank and speed, so long text wraps
        // here.
        Column(Modifier.weight(1f)) {
            Text(row.name, color = SafeSailWhite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Finished boats show corrected time and TCC to three decimals (1.0234 prints 1.023);
            // others show marks passed over total, like 3/5, plus status.
            val detail = if (row.finished) {
                "Corr ${formatRaceTime(row.correctedSec)} · TCC ${"%.3f".format(row.tcc)}"
            } else {
                "${row.marksPassed}/${row.marksTotal} · ${row.status}"
            }
            Text(detail, color = SafeSailGray, fontSize = 11.sp)
        }
        // A null speed prints an em dash; otherwise one decimal, so 6.04 prints 6.0.
        Text(
            text = row.sogKn?.let { "%.1f".format(it) } ?: "—",
            color = SafeSailWhite,
            fontSize = 12.sp
        )
    }
}
