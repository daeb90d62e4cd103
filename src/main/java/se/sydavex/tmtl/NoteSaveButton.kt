/*
 * Save text button for the note editor that closes the editor, then saves the card with the draft
 * as its note.
 */
package se.sydavex.tmtl

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import se.sydavex.tmtl.model.Card

internal class NoteSaveButton(
    private val noteEditorOpen: MutableState<Boolean>,
    private val viewModel: TmtlViewModel,
    private val card: Card,
    private val noteDraft: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The draft is read when clicked; other fields go back unchanged, with tags joined as
        // "food, verbs" and chapters as ids.
        TextButton(onClick = {
            noteEditorOpen.value = false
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
        }) { Text("Save") }
    }
}
