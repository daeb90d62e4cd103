/*
 * Fetches a guided chapter session from the API and, if the read ticket still passes
 * canApplyGuided, writes it into the view model state for the open chapter player. Server progress
 * is merged with progress stored on the device before it is applied. If the progress guard rejects
 * the response chapter's version or generation, the chapter is reconciled instead of applied.
 * Failures other than cancellation mark the player as failed to load.
 */
package se.sydavex.tmtl

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import se.sydavex.tmtl.data.GuidedCacheRecord
import se.sydavex.tmtl.data.GuidedProgressTicket
import se.sydavex.tmtl.data.mergeGuidedProgress
import se.sydavex.tmtl.model.GuidedChapter
import se.sydavex.tmtl.model.GuidedChapterSummary
import se.sydavex.tmtl.model.isStarted
import se.sydavex.tmtl.model.playerRoute
import se.sydavex.tmtl.model.withGuidedLoadFailure

// Loads a guided chapter session and applies it to the open chapter player, as long as the read
// ticket is still current.
internal class GuidedChapterOpener(
    private val cached: GuidedCacheRecord?,
    private val model: TmtlViewModel,
    private val slug: String,
    private val preview: Boolean,
    private val readTicket: GuidedProgressTicket?,
    private val cachedChapter: GuidedChapter?,
    private val userId: Long?,
    private val summary: GuidedChapterSummary?,
) {
    suspend fun run() {
        // The cached etag lets the server answer notModified, in which case response.chapter may
        // be null and cachedChapter is used instead.
        val priorEtag = cached?.etag
        runCatching { model.api.guidedV2Session(slug, priorEtag, preview) }
            .onSuccess { response ->
                val guarded = readTicket
                // With no ticket, or one that no longer passes canApplyGuided, the result is
                // dropped without touching state.
                if (guarded == null || !model.canApplyGuided(guarded)) return@onSuccess
                val responseChapter = response.chapter
                // A chapter version or generation the guard rejects is handed to
                // reconcileGuidedMutation rather than overwriting newer state.
                if (responseChapter != null && !model.guidedProgressGuard.accept(guarded, responseChapter.version, responseChapter.generation)) {
                    model.reconcileGuidedMutation(guarded, responseChapter.version, preview)
                    return@onSuccess
                }
                // The next step is remembered only when the response carries both a current and a
                // next step.
                if (response.currentStep != null && response.nextStep != null) model.guidedNextSteps[slug] = response.nextStep
                val chapter = response.chapter ?: cachedChapter
                // Stored progress is read only for a signed-in, non-preview session, keyed by the
                // chapter version.
                val storedProgress = if (!preview && userId != null && chapter != null) {
                    model.chapterProgressStore.load(userId, slug, chapter.version)
                } else {
                    null
                }
                // Server progress comes from the chapter itself, falling back to the summary's
                // progress.
                val mergedProgress = chapter?.let {
                    mergeGuidedProgress(
                        version = it.version,
                        generation = it.generation,
                        server = it.progress ?: summary?.progress,
                        local = storedProgress,
                    )
                }
                // Only fresh responses are cached, so a notModified reply keeps the existing cache
                // record.
                if (!preview && !response.notModified && userId != null) {
                    model.cacheGuidedResponse(guarded, response)
                }
                model._state.update { current ->
                    val player = current.chapterPlayer?.takeIf { it.slug == slug } ?: return@update current
                    current.copy(
                        offline = false,
                        guidedChapterDetails = chapter
                            ?.let { current.guidedChapterDetails + (it.slug to it) }
                            ?: current.guidedChapterDetails,
                        chapterPlayer = player.copy(
                            chapter = chapter,
                            progress = mergedProgress,
                            route = if (chapter == null) player.route else mergedProgress.playerRoute(),
                            started = chapter != null && mergedProgress != null && mergedProgress.isStarted(),
                            loading = false,
                            stale = false,
                            error = null,
                        ),
                    )
                }
                // Prefetching the next step happens only outside preview.
                if (!preview) response.nextStep?.let { model.prefetchGuidedNext(slug, it) }
            }
            .onFailure { error ->
                if (error is CancellationException) throw error
                val guarded = readTicket
                if (guarded == null || !model.canApplyGuided(guarded)) return@onFailure
                // The player is marked offline only when a cached chapter is available to show.
                model._state.update { current ->
                    val player = current.chapterPlayer?.takeIf { it.slug == slug } ?: return@update current
                    current.copy(
                        offline = cachedChapter != null,
                        chapterPlayer = player.withGuidedLoadFailure(error.message),
                        message = error.message ?: "This guided chapter could not be loaded.",
                    )
                }
            }
    }
}
