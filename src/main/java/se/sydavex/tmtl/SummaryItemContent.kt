/*
 * Renders one guided chapter summary in a lazy list as a clickable card. It first derives the
 * completed and total activity counts, then hands them to summaryContent with the started
 * progress. Clicks are disabled while state.loading is true.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.GuidedChapterSummary
import se.sydavex.tmtl.model.isStarted

internal class SummaryItemContent(
    private val items: List<Any>,
    private val state: AppState,
    private val viewModel: TmtlViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a GuidedChapterSummary.
        val summary = items[index] as GuidedChapterSummary
        // Progress only counts once the chapter has actually been started
        val progress = summary.progress?.takeIf { it.isStarted() }
        // The count is 0 when progress is missing, not started, or has null completedActivityIds.
        val completedActivities = progress?.completedActivityIds?.size ?: 0
        // The total is raised to at least the completed count and at least 1, so dividing
        // completed by total never divides by zero or goes above 1. For example, activityCount 0
        // with 3 completed gives 3, and 0 with 0 gives 1.
        val totalActivities = summary.activityCount.coerceAtLeast(completedActivities).coerceAtLeast(1)

        Card(modifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = !state.loading,
                onClick = summaryClickAction(viewModel, summary)
            ), shape = RoundedCornerShape(17.dp), colors = CardDefaults.cardColors(
            containerColor = PaperRaised
        ), border = BorderStroke(1.dp, Accent.copy(alpha = 0.45f))) {
            summaryContent(summary, progress, completedActivities, totalActivities)
        }
    }
}
