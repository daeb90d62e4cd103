/*
 * Fills the top bar's overflow dropdown with three items: review schedule, send feedback and reset
 * chapter. Each click first sets guidedMenuOpen to false, which closes the menu, and then calls
 * the matching callback the caller supplied. The feedback item builds its context from the
 * chapter, the activity and the player's progress. That progress is null when state has no chapter
 * player.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.GuidedChapter
import se.sydavex.tmtl.model.GuidedChapterActivity

@Composable
internal fun ColumnScope.AppTopBarDropdownMenuContent(
    guidedMenuOpen: MutableState<Boolean>,
    onReviewSchedule: () -> Unit,
    onGuidedFeedback: (GuidedFeedbackContext) -> Unit,
    chapter: GuidedChapter,
    guidedActivity: GuidedChapterActivity,
    state: AppState,
    onResetGuidedChapter: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text("Review schedule", color = Ink) },
        onClick = {
            guidedMenuOpen.value = false
            onReviewSchedule()
        },
    )
    DropdownMenuItem(
        text = { Text("Send feedback", color = Ink) },
        onClick = {
            guidedMenuOpen.value = false
            onGuidedFeedback(
                guidedFeedbackContext(
                    chapter = chapter,
                    activity = guidedActivity,
                    progress = state.chapterPlayer?.progress,
                ),
            )
        },
    )
    // The reset item is enabled only when nothing blocks it. With chapterPlayer null and
    // state.offline false, it stays enabled. If the player is syncing, or either the player or the
    // app is offline, it is disabled.
    DropdownMenuItem(
        text = { Text("Reset chapter", color = Ink) },
        onClick = {
            guidedMenuOpen.value = false
            onResetGuidedChapter()
        },
        // Resetting needs a synced, online chapter player
        enabled = !(state.chapterPlayer?.syncing == true || (state.chapterPlayer?.offline == true || state.offline)),
    )
}
