/*
 * Lists boat documents with a status worked out from each due date and lets the user add, edit and
 * delete them. documentStatus turns a due date into EXPIRED, DUE_SOON or VALID; the screen uses it
 * to drive the counts, the filter chips and the row tags. Documents are observed live from the
 * database DAO, so the list updates on its own after a save or a delete. Tapping a row or the add
 * button opens BoatDocumentEditorDialog. Its onSave builds an entity and upserts it, and the
 * dialog closes only once the write has finished.
 */
package com.example.safesail.ui.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.safesail.SafeSailApplication
import com.example.safesail.data.db.BoatDocumentEntity
import com.example.safesail.i18n.LocalAppStrings
import com.example.safesail.ui.components.ScreenScaffold
import com.example.safesail.ui.theme.SafeSailCard
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailIconBg
import com.example.safesail.ui.theme.SafeSailWhite
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch

/** A document is due soon from its due day until this many days before it. */
const val DUE_SOON_DAYS = 30L

/**
 * EXPIRED once the due day has passed, DUE_SOON from [DUE_SOON_DAYS] days before it through the due
 * day itself, VALID before that. Days are compared in the device's time zone.
 */
fun documentStatus(dueDateMillis: Long, today: LocalDate = LocalDate.now()): DocFilter {
    // Converts the stored instant to a calendar day in the device's zone, so the time of day does
    // not affect the status.
    val due = Instant.ofEpochMilli(dueDateMillis).atZone(ZoneId.systemDefault()).toLocalDate()
    return when {
        // Counting today as day 0, a document due on day -1 is EXPIRED.
        due.isBefore(today) -> DocFilter.EXPIRED
        // A document due on day 0 through day 30 is DUE_SOON, because "not after" includes day 30;
        // day 31 is VALID.
        !due.isAfter(today.plusDays(DUE_SOON_DAYS)) -> DocFilter.DUE_SOON
        else -> DocFilter.VALID
    }
}

@Composable
fun BoatDocumentsScreen(onBack: () -> Unit) {
    val t = LocalAppStrings.current
    // The DAO comes from the application's lazily built database.
    val dao = SafeSailApplication.instance.database.boatDocumentDao()
    // The list starts empty until the database first emits, so the empty-state card can show for
    // the first frames.
    val docs by dao.observeAll().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // The filter, the editor's visibility and the document being edited live only in composition
    // and reset when the screen leaves the back stack.
    var filter by remember { mutableStateOf(DocFilter.ALL) }
    var showEditor by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<BoatDocumentEntity?>(null) }
    // Each status is worked out once per recomposition and reused by the counts, the filter and
    // the rows.
    val statuses = docs.associate { it.id to documentStatus(it.dueDateMillis) }
    // ALL keeps every document; any other filter keeps only documents whose status equals it.
    val shown = docs.filter { filter == DocFilter.ALL || statuses[it.id] == filter }

    // Passing null opens the editor for a new document; passing a document opens it filled in for
    // editing.
    fun openEditor(doc: BoatDocumentEntity?) {
        editing = doc
        showEditor = true
    }

    ScreenScaffold(
        title = t.boatDocuments,
        onBack = onBack,
        actions = {
            IconButton(onClick = { openEditor(null) }) {
                Icon(Icons.Filled.Add, contentDescription = t.add, tint = SafeSailWhite)
            }
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(t["expiry_renewals"], color = SafeSailWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The counts cover all documents, whatever filter is selected.
                CountChip(t["total"], docs.size, Modifier.weight(1f))
                CountChip(t["expired"], statuses.values.count { it == DocFilter.EXPIRED }, Modifier.weight(1f))
                CountChip(t["soon"], statuses.values.count { it == DocFilter.DUE_SOON }, Modifier.weight(1f))
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // There is one chip per DocFilter value, ALL included, so a new value shows up
                // here with its own label.
                DocFilter.entries.forEach { f ->
                    FilterChip(selected = filter == f, onClick = { filter = f }, label = { Text(f.label(t)) })
                }
            }

            // The empty state checks the whole list, not the filtered one. When a filter matches
            // nothing, the list area is simply blank.
            if (docs.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(SafeSailCard)
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(t["no_documents"], color = SafeSailWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(t["add_docs_hint"], color = SafeSailGray, fontSize = 13.sp)
                    Button(
                        onClick = { openEditor(null) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50), contentColor = Color.Black),
                    ) { Text(t["add_document"], fontWeight = FontWeight.Bold) }
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by id, so they keep their identity when the list changes.
                    items(shown, key = { it.id }) { doc ->
                        DocumentRow(
                            doc = doc,
                            status = statuses.getValue(doc.id),
                            onClick = { openEditor(doc) },
                            onDelete = { scope.launch { dao.delete(doc) } },
                        )
                    }
                }
            }
        }
    }

    if (showEditor) {
        // Copied into a local so the save lambda uses the document that was open when the dialog
        // was built.
        val existing = editing
        BoatDocumentEditorDialog(
            existing = existing,
            onDismiss = { showEditor = false },
            onSave = { title, category, dateMillis, notes, remindMask, syncCalendar ->
                // An edit keeps its id and creation time, so the upsert replaces the same row.
                val doc = BoatDocumentEntity(
                    id = existing?.id ?: UUID.randomUUID().toString(),
                    createdAtMillis = existing?.createdAtMillis ?: System.currentTimeMillis(),
                    title = title,
                    category = category,
                    dueDateMillis = dateMillis,
                    notes = notes,
                    remindMask = remindMask,
                    syncToCalendar = syncCalendar,
                    calendarEventId = existing?.calendarEventId,
                )
                scope.launch {
                    // The dialog stays open until the write has finished and only then closes.
                    dao.upsert(doc)
                    showEditor = false
                }
            },
        )
    }
}

@Composable
private fun CountChip(title: String, count: Int, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(SafeSailIconBg)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = SafeSailGray, fontSize = 11.sp)
        Text("$count", color = SafeSailWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}

@Composable
private fun DocumentRow(doc: BoatDocumentEntity, status: DocFilter, onClick: () -> Unit, onDelete: () -> Unit) {
    val t = LocalAppStrings.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SafeSailCard)
            .clickable(onClick = onClick)
            .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(doc.title, color = SafeSailWhite, fontWeight = FontWeight.Bold)
            // The due date is shown as day.month.year in the device's zone, the same zone
            // documentStatus uses.
            Text(
                categoryLabel(doc.category, t) + " · " +
                    SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(doc.dueDateMillis)),
                color = SafeSailGray,
                fontSize = 12.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only DUE_SOON and EXPIRED get a tag; a VALID document shows none.
                when (status) {
                    DocFilter.DUE_SOON -> Tag(t["due_soon"], Color(0xFFFFEB3B))
                    DocFilter.EXPIRED -> Tag(t["expired_upper"], Color(0xFFF87171))
                    else -> Unit
                }
                // Further tags mark documents synced to the calendar and documents with any
                // reminder bit set.
                if (doc.syncToCalendar) Tag(t["cal"], SafeSailWhite)
                if (doc.remindMask != 0) Tag(t["rem"], SafeSailWhite)
            }
        }
        // The delete button handles its own taps, so pressing it does not also open the editor.
        IconButton(onClick = onDelete) {
            Icon(Icons.Filled.Delete, contentDescription = t.delete, tint = SafeSailGray)
        }
    }
}

@Composable
private fun Tag(text: String, color: Color) {
    // A small pill with a faint white background; the text colour carries the meaning.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.10f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
