/*
 * Renders a Save button that closes the note editor and resaves the card with its note replaced by
 * the current draft. Other fields pass through as they are, except that tags become one
 * comma-separated string of names and chapters become a list of ids.
 */
package se.sydavex.tmtl

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import se.sydavex.tmtl.model.Card

internal class StudyNoteSaveButton(
    private val viewModel: TmtlViewModel,
    private val card: Card,
    private val noteDraft: MutableState<String>,
    private val noteEditorOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(viewModel, card, noteDraft) {
                {
                    noteEditorOpen.value = false
                    // Tags named a and b are passed as the string "a, b".
                    viewModel.saveCard(
                        card,
                        card.sourceText,
                        card.translation,
                        card.jyutping,
                        noteDraft.value,
                        card.examples.orEmpty(),
                        card.tags.joinToString(", ") { tag -> tag.name },
                        card.chapters.map { chapter -> chapter.id },
                    )
                }
            },
            content = { Text("Save") },
        )
    }
}
