/*
 * Save text button for the public comment editor that closes the editor, then saves the card with
 * the draft as the sixth argument.
 */
package se.sydavex.tmtl

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import se.sydavex.tmtl.model.Card

internal class PublicCommentSaveButton(
    private val publicCommentOpen: MutableState<Boolean>,
    private val viewModel: TmtlViewModel,
    private val card: Card,
    private val publicCommentDraft: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The draft is read when clicked; notes and the other fields come from the card, with tags
        // joined by ", " and chapters mapped to their ids.
        TextButton(onClick = {
            publicCommentOpen.value = false
            viewModel.saveCard(
                card,
                card.sourceText,
                card.translation,
                card.jyutping,
                card.notes.orEmpty(),
                publicCommentDraft.value,
                card.tags.joinToString(", ") { tag -> tag.name },
                card.chapters.map { chapter -> chapter.id },
            )
        }) { Text("Save") }
    }
}
