/*
 * Renders the admin recording workspace from AppState and routes each action to TmtlViewModel.
 * Tabs, search and the card list are read from the state. Four pieces of screen-local state sit
 * alongside it: the search text, which card's recorder is open, the item being commented on and
 * the recording waiting for delete confirmation. A non-null comment item or delete target makes
 * the matching dialog appear over the whole screen. Each dialog clears its own state before
 * calling the view model, so it closes at once whether or not the request succeeds.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.RecordingCatalogItem
import se.sydavex.tmtl.model.Recording
import se.sydavex.tmtl.network.TmtlApi

/**
 * The admin recordings workspace: tabs all/requested/complete with their counts, a search field,
 * and per catalogue item its public recordings (play, delete), its admin comments, a comment
 * dialog and a recorder that uploads the take as the item's public audio.
 */
@Composable
fun AdminRecordingsScreen(state: AppState, viewModel: TmtlViewModel, api: TmtlApi) {
    // Each pair maps the key compared with state.adminTab to its label. The counts come from the
    // state, so they change only when the view model reloads them.
    val tabs = listOf(
        "all" to "All (${state.adminAllCount})",
        "requested" to "Requested (${state.adminRequestedCount})",
        "complete" to "Complete (${state.adminCompleteCount})",
    )
    // Kept locally so typing is never overwritten by a state round trip; the view model debounces
    // the reload.
    var query by remember { mutableStateOf(state.adminQuery) }
    // A single id rather than a per-card flag, so at most one recorder is open. Opening another
    // card's recorder removes the first card's controls from composition.
    var recordingItemId by remember { mutableStateOf<Long?>(null) }
    // Non-null while the comment dialog is open, holding the item captured when Comment was
    // tapped.
    var commentItem by remember { mutableStateOf<RecordingCatalogItem?>(null) }
    // Non-null while the delete confirmation is showing; nothing is deleted until that dialog is
    // confirmed.
    var deleteRecording by remember { mutableStateOf<Recording?>(null) }
    Column(Modifier.fillMaxSize()) {
        // indexOfFirst gives -1 when adminTab matches none of the three keys. coerceAtLeast(0)
        // turns that into 0, so the indicator sits under "All" even though no Tab reports itself
        // as selected.
        TabRow(
            selectedTabIndex = tabs.indexOfFirst { it.first == state.adminTab }.coerceAtLeast(0),
            containerColor = Paper,
            contentColor = Accent,
        ) {
            tabs.forEach { (tab, label) ->
                Tab(
                    selected = state.adminTab == tab,
                    onClick = { viewModel.selectAdminTab(tab) },
                    text = { Text(label) },
                )
            }
        }
        // The field is seeded only once from state.adminQuery, so later changes to adminQuery do
        // not reach it. Each keystroke updates the local text first and then calls searchAdmin.
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                viewModel.searchAdmin(it)
            },
            label = { Text("Search") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // The loading check keeps "Nothing to record here." from flashing while a reload has
        // briefly emptied the cards.
        if (state.adminCards.isEmpty() && !state.loading) {
            Text("Nothing to record here.", color = Muted, modifier = Modifier.padding(16.dp))
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keyed by catalogue item id, the same id recordingItemId holds, so an open recorder
            // stays with its item when the list reorders.
            items(state.adminCards, key = { it.catalogItem.id }) { entry ->
                val item = entry.catalogItem
                Card(
                    colors = CardDefaults.cardColors(containerColor = PaperRaised),
                    border = BorderStroke(1.dp, Line),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Source text, jyutping, translation and the entry's status are drawn one
                        // per line, in that order.
                        Text(item.sourceText, color = Ink, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Text(item.jyutping, color = Accent)
                        Text(item.translation, color = Muted)
                        Text(entry.status, color = AccentDeep, style = MaterialTheme.typography.labelMedium)
                        // Only kind "private" is labelled "Admin note"; any other kind, "public"
                        // included, shows as "Public note".
                        item.adminComments.forEach { comment ->
                            Text(
                                "${if (comment.kind == "private") "Admin note" else "Public note"}: ${comment.body}",
                                color = GuidedTextSecondary,
                            )
                        }
                        // Each recording gets its own one-URL play button. weight(1f) gives the
                        // button the spare width so the delete icon stays at the row's end.
                        entry.recordings.forEach { recording ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RecordingPlayButton(
                                    urls = listOf(recording.url),
                                    api = api,
                                    modifier = Modifier.weight(1f),
                                    label = recording.name,
                                )
                                // Only stages the recording for the confirmation dialog below.
                                IconButton(onClick = { deleteRecording = recording }) {
                                    Icon(Icons.Filled.Delete, contentDescription = "Delete recording", tint = Muted)
                                }
                            }
                        }
                        // Only the card whose id equals recordingItemId shows the recorder.
                        if (recordingItemId == item.id) {
                            // onRecorded closes the recorder before starting the upload, so the
                            // controls leave composition as the file is handed to
                            // uploadAdminRecording. Capturing changes are ignored here.
                            GuidedRecordingControls(
                                api = api,
                                label = "Record public audio",
                                jyutping = item.jyutping,
                                onCapturingChange = {},
                                onRecorded = { file ->
                                    recordingItemId = null
                                    viewModel.uploadAdminRecording(item, file)
                                },
                            )
                        }
                        Row {
                            // Tapping the same card's button closes its recorder; tapping another
                            // card's button moves the recorder there.
                            TextButton(onClick = { recordingItemId = if (recordingItemId == item.id) null else item.id }) {
                                Text(if (recordingItemId == item.id) "Close recorder" else "Record", color = Accent)
                            }
                            TextButton(onClick = { commentItem = item }) {
                                Text("Comment", color = Accent)
                            }
                        }
                    }
                }
            }
        }
    }
    // Drawn after the Column so the dialog sits above the list regardless of scrolling. Saving
    // closes it before the view model call.
    commentItem?.let { item ->
        AdminCommentDialog(
            item = item,
            onSave = { kind, body ->
                commentItem = null
                viewModel.saveAdminComment(item, kind, body)
            },
            onDismiss = { commentItem = null },
        )
    }
    // Confirming clears the target first and then deletes by recording.id, so a second tap cannot
    // reach the dialog again.
    deleteRecording?.let { recording ->
        AlertDialog(
            onDismissRequest = { deleteRecording = null },
            containerColor = PaperRaised,
            title = { Text("Delete recording?", color = Ink) },
            text = { Text(recording.name, color = Muted) },
            confirmButton = {
                TextButton(onClick = {
                    deleteRecording = null
                    viewModel.deleteAdminRecording(recording.id)
                }) { Text("Delete", color = Accent) }
            },
            dismissButton = {
                TextButton(onClick = { deleteRecording = null }) { Text("Cancel", color = Muted) }
            },
        )
    }
}

/**
 * A comment is either a private admin note or a public note shown to learners.
 */
@Composable
private fun AdminCommentDialog(
    item: RecordingCatalogItem,
    onSave: (kind: String, body: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both values are remembered inside the dialog, which leaves composition when commentItem is
    // cleared. Every opening therefore starts as "private" with an empty body.
    var kind by remember { mutableStateOf("private") }
    var body by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = PaperRaised,
        title = { Text("Comment on ${item.sourceText}", color = Ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two chips form a toggle: kind is always exactly "private" or "public".
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = kind == "private", onClick = { kind = "private" }, label = { Text("Admin note") })
                    FilterChip(selected = kind == "public", onClick = { kind = "public" }, label = { Text("Public note") })
                }
                OutlinedTextField(
                    value = body,
                    onValueChange = { body = it },
                    label = { Text("Comment") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(kind, body.trim()) }, enabled = body.isNotBlank()) {
                // Whitespace-only text counts as blank, so Save stays disabled. A saved body is
                // trimmed, so "  hi " is stored as "hi".
                Text("Save", color = if (body.isNotBlank()) Accent else Faint)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = Muted) }
        },
    )
}
