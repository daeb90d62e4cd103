/*
 * Renders one chapter row of a lazy list as a clickable card. Before drawing, it looks up the
 * chapter's guided summary and whether it has guided sections, then passes both to chapterContent.
 * The two MutableState holders are handed through unchanged, so star-confirmation and
 * starring-chapter state lives outside this class and is shared across rows.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.Chapter
import se.sydavex.tmtl.model.forChapter
import se.sydavex.tmtl.model.hasGuidedSections

internal class ChapterItemContent(
    private val items: List<Any>,
    private val state: AppState,
    private val viewModel: TmtlViewModel,
    private val starConfirmation: MutableState<String?>,
    private val starringChapterId: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if items holds anything other than a Chapter at this index.
        val chapter = items[index] as Chapter
        // Both lookups also receive state.chapters, so their results are not limited to this
        // chapter alone.
        val summary = state.guidedChapterSummaries.forChapter(chapter, state.chapters)
        val hasGuidedSections = state.guidedChapterSummaries.hasGuidedSections(chapter, state.chapters)
        Card(modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = chapterClickAction(viewModel, chapter)), shape = RoundedCornerShape(17.dp), colors = CardDefaults.cardColors(
            containerColor = if (chapter.isPinned) PinnedSoft else PaperRaised
        ), border = BorderStroke(1.dp, if (chapter.isPinned) Pinned else Line)) {
            chapterContent(summary, hasGuidedSections, chapter, state, viewModel, starConfirmation, starringChapterId)
        }

    }
}
