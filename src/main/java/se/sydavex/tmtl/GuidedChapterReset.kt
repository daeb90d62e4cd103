package se.sydavex.tmtl

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import se.sydavex.tmtl.data.GuidedProgressTicket
import se.sydavex.tmtl.model.ChapterPlayerState
import se.sydavex.tmtl.model.GuidedChapter

// Waits for pending guided mutations, then resets the chapter on the server. The reset key is
// released on every exit path.
internal class GuidedChapterReset(
    private val pendingMutations: List<Job>,
    private val model: TmtlViewModel,
    private val ticket: GuidedProgressTicket,
    private val resetKey: String,
    private val player: ChapterPlayerState,
    private val chapter: GuidedChapter,
    private val preview: Boolean,
    private val legacyPreview: Boolean,
) {
    suspend fun run() {
        try {
            // Pending mutations finish first, so the ticket is checked only after they have run.
            pendingMutations.joinAll()
            if (!model.canApplyGuided(ticket)) return
            val result = runCatching {
                model.api.resetGuidedChapter(player.slug, chapter.version, chapter.generation, preview)
            }
            // Success is applied only if the ticket still matches this version and the returned
            // message.
            result.onSuccess { message ->
                if (model.canApplyGuided(ticket, chapter.version, message)) {
                    model.reconcileGuidedMutation(ticket, chapter.version, legacyPreview, successMessage = "Guided chapter reset.")
                }
            }
            // Failures are reconciled without rechecking the ticket; a cancelled reset just stops.
            result.onFailure { error ->
                if (error is CancellationException) throw error
                model.reconcileGuidedMutation(ticket, chapter.version, legacyPreview, error = error)
            }
        } finally {
            // The key is released on early return, failure and cancellation alike.
            model.guidedResets.remove(resetKey)
        }
    }
}
