/*
 * Renders the admin feedback inbox entirely from AppState. The selected status, the per-status
 * counts and the feedback list are all read from the state, and every tap is handed to
 * TmtlViewModel instead of changing anything locally. The chips call selectAdminFeedbackStatus.
 * Each per-item button gets an AdminFeedbackStatusAction, built from the view model, the item and
 * the target status, as its click handler. The screen changes only when the view model publishes a
 * new AppState.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import se.sydavex.tmtl.model.AppState

/**
 * Order matters here. The chips appear in this order, and the per-item buttons drop the first
 * entry, so moving a status to the front would stop it from being set by hand.
 */
private val feedbackStatuses = listOf("new", "processing", "implemented", "denied")

/**
 * The admin feedback inbox: one filter chip per status with its count, and per item a button
 * for each status it can move to ("new" is only a filter).
 */
@Composable
fun AdminFeedbackScreen(state: AppState, viewModel: TmtlViewModel) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The count falls back to 0 when the map has no entry for that status. For example,
            // counts {"new"=3} give the chips "New (3)" and "Processing (0)".
            feedbackStatuses.forEach { status ->
                FilterChip(
                    selected = state.adminFeedbackStatus == status,
                    onClick = { viewModel.selectAdminFeedbackStatus(status) },
                    label = { Text("${status.replaceFirstChar { it.uppercase() }} (${state.adminFeedbackCounts[status] ?: 0})") },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = AccentSoft,
                        selectedLabelColor = AccentDeep
                    )
                )
            }
        }
        // The empty text is hidden while loading, so a reload that briefly empties the list does
        // not flash "No feedback here.".
        if (state.adminFeedback.isEmpty() && !state.loading) {
            Text("No feedback here.", color = Muted, modifier = Modifier.padding(16.dp))
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Keying by id ties each card's remembered state, such as its button row's scroll
            // position, to the feedback item rather than to its position in the list.
            items(state.adminFeedback, key = { it.id }) { feedback ->
                Card(
                    colors = CardDefaults.cardColors(containerColor = PaperRaised),
                    border = BorderStroke(1.dp, Line),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // listOfNotNull drops missing fields before joining. A null appVersion
                        // gives "kind · source · createdAt" with no empty gap.
                        Text(
                            listOfNotNull(feedback.kind, feedback.source, feedback.appVersion, feedback.createdAt)
                                .joinToString(" · "),
                            color = Muted,
                            style = MaterialTheme.typography.bodySmall
                        )
                        feedback.context?.let { Text(it.label, color = AccentDeep) }
                        Text(feedback.message, color = Ink)
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            // drop(1) removes "new" and the filter removes the current status. A
                            // "processing" item gets Implemented and Denied, while a "new" item
                            // gets all three buttons.
                            feedbackStatuses.drop(1).filter { it != feedback.status }.forEach { status ->
                                TextButton(onClick = AdminFeedbackStatusAction(viewModel, feedback, status)) {
                                    Text(status.replaceFirstChar { it.uppercase() }, color = Accent)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
