package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import se.sydavex.tmtl.data.ChapterProgressStore
import se.sydavex.tmtl.data.GuidedProgressGuard
import se.sydavex.tmtl.data.GuidedProgressTicket
import se.sydavex.tmtl.data.GuidedRequestCoordinator
import se.sydavex.tmtl.data.GuidedStudyCache
import se.sydavex.tmtl.model.AdminWorkspace
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.model.isStarted
import se.sydavex.tmtl.model.playerRoute
import se.sydavex.tmtl.network.GuidedStepDescriptor
import se.sydavex.tmtl.network.GuidedV2Response
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    private val container: AppContainer
) : ViewModel() {
    private var guidedPrefetchJob: Job? = null
    private val api: TmtlApi = container.api
    private val chapterProgressStore: ChapterProgressStore = container.chapterProgressStore
    private val guidedStudyCache: GuidedStudyCache = container.guidedStudyCache
    private val _state = MutableStateFlow(
        AppState(loading = true)
    )
    private val state: StateFlow<AppState> = _state
    private val adminWorkspaceCache = mutableMapOf<String, AdminWorkspace>()
    private val guidedRequestCoordinator = GuidedRequestCoordinator()
    private val guidedNextSteps = mutableMapOf<String, GuidedStepDescriptor>()
    private val guidedProgressGuard = GuidedProgressGuard()

    private fun loadAdminFeedback() {
        // This runs only for admins who have admin mode switched on.
        if (_state.value.user?.isAdmin != true || !_state.value.adminMode) return
        runRequest {
            val workspace = api.adminFeedback(_state.value.adminFeedbackStatus)
            _state.update {
                it.copy(
                    adminFeedbackStatus = workspace.status,
                    adminFeedbackCounts = workspace.counts,
                    adminFeedback = workspace.feedback,
                )
            }
        }
    }

    private fun invalidateAdminWorkspaceCache() {
        adminWorkspaceCache.clear()
    }

    /**
     * The version and generation check runs only when both are given. Otherwise only the user id
     * and the ticket's currency are checked.
     */
    fun canApplyGuided(
        ticket: GuidedProgressTicket,
        version: Int? = null,
        generation: Long? = null,
    ): Boolean = _state.value.user?.id == ticket.userId &&
        guidedProgressGuard.isCurrent(ticket) &&
        (version == null || generation == null || guidedProgressGuard.accept(ticket, version, generation))

    // After a guided mutation, drops the locally held progress for the chapter and
    // reloads the session from the server before updating the player state.
    private suspend fun reconcileGuidedMutation(
        priorTicket: GuidedProgressTicket,
        version: Int,
        legacyPreview: Boolean,
        error: Throwable? = null,
        successMessage: String? = null,
    ) {
        // A cancellation passed in as the error is rethrown so the caller's coroutine still
        // cancels instead of rendering the cancellation as a save error.
        if (error is CancellationException) throw error
        if (!canApplyGuided(priorTicket)) return
        val userId = priorTicket.userId
        val slug = priorTicket.slug
        guidedProgressGuard.invalidate(userId, slug)
        // Invalidation comes first, then a new ticket is taken. Every later check then uses a
        // ticket issued after this mutation, not priorTicket.
        val ticket = guidedProgressGuard.ticket(userId, slug)
        guidedPrefetchJob?.cancel()
        chapterProgressStore.clear(userId, slug, version)
        guidedNextSteps.remove(slug)
        invalidateGuidedCurrentStep(userId, slug)
        guidedStudyCache.removeAlias(userId, "progress", slug)
        guidedStudyCache.removeAlias(userId, "manifest", slug)
        _state.update { current ->
            val chapterPlayer = current.chapterPlayer?.takeIf { it.slug == slug }
            current.copy(
                guidedChapterSummaries = current.guidedChapterSummaries.map { summary ->
                    if (summary.slug == slug) {
                        summary.copy(progress = null)
                    } else summary
                },
                guidedChapterDetails = current.guidedChapterDetails - slug,
                chapterPlayer = chapterPlayer?.copy(
                    chapter = null,
                    progress = null,
                    isLoading = true,
                    isRefreshing = true,
                ) ?: current.chapterPlayer,
            )
        }
        // runCatching also catches CancellationException, so it is rethrown here. Any other
        // failure becomes a null response, which later marks the player offline.
        val response = runCatching { api.guidedV2Session(slug, preview = legacyPreview) }
            .getOrElse { if (it is CancellationException) throw it; null }
        // The session call suspends. The user or a newer mutation may have moved on, so the fresh
        // ticket is checked again before any state is touched.
        if (!canApplyGuided(ticket)) return
        val rawChapter = response?.chapter
        // A chapter whose version and generation the guard does not accept is dropped. It is then
        // handled exactly like a failed load.
        val chapter = rawChapter?.takeIf {
            guidedProgressGuard.accept(ticket, it.version, it.generation)
        }
        val progress = chapter?.progress
        if (response != null && chapter != null) {
            // Preview responses are never written to the cache. persistGuidedProgress likewise
            // returns early for preview.
            if (!legacyPreview) cacheGuidedResponse(ticket, response)
            response.nextStep?.let { guidedNextSteps[slug] = it }
            if (progress != null) persistGuidedProgress(slug, progress, legacyPreview)
        }
        _state.update { current ->
            val chapterPlayer = current.chapterPlayer?.takeIf { it.slug == slug }
            val updatedSummaries = current.guidedChapterSummaries.map { summary ->
                if (summary.slug == slug) {
                    summary.copy(progress = progress)
                } else summary
            }
            current.copy(
                offline = if (chapterPlayer == null) current.offline else chapter == null,
                guidedChapterSummaries = updatedSummaries,
                guidedChapterDetails = if (chapter != null) {
                    current.guidedChapterDetails + (slug to chapter)
                } else current.guidedChapterDetails,
                chapterPlayer = chapterPlayer?.copy(
                    chapter = chapter,
                    progress = progress,
                    currentRoute = playerRoute(progress),
                    isStarted = progress != null && progress.isStarted(),
                    isLoading = false,
                    isRefreshing = false,
                    isOffline = chapter == null,
                    isAdvancing = false,
                    saveError = if (chapter == null) {
                        "Chapter progress could not be loaded. Reconnect and reopen the chapter to retry."
                    } else error?.message,
                    content = emptyMap(),
                ) ?: current.chapterPlayer,
                message = if (chapterPlayer != null && chapter != null) {
                    // The success message is shown only when the player is open on this chapter
                    // and the chapter loaded.
                    successMessage ?: current.message
                } else current.message,
            )
        }
        // The coordinator is reopened, and the next step prefetched, only if the player is still
        // on this chapter after the update.
        if (_state.value.chapterPlayer?.slug == slug) {
            guidedRequestCoordinator.open("$userId:$slug")
            if (!legacyPreview) {
                response?.nextStep?.let { prefetchGuidedNext(slug, it) }
            }
        }
    }

    private fun persistGuidedProgress(slug: String, progress: GuidedChapterProgress, previewOnly: Boolean = false) {
        if (previewOnly) return
        // Without a signed-in user nothing is persisted.
        val userId = _state.value.user?.id ?: return
        chapterProgressStore.save(userId, slug, progress)
        guidedStudyCache.putProgress(userId, slug, progress.chapterVersion, progress.toCacheJson())
        refreshGuidedCacheStats(userId)
    }

    private fun invalidateGuidedCurrentStep(userId: Long, slug: String) {
        // Before the current-step alias is removed, its cached payload is stored again under the
        // real step key so it stays reachable. If parsing fails or yields no key, only the alias
        // is dropped.
        val alias = currentStepIdentity(slug)
        guidedStudyCache.load(userId, "step", alias)?.let { entry ->
            val realName = runCatching {
                api.parseGuidedV2Payload(entry.payload, slug).currentStep?.key
            }.getOrNull()
            if (realName != null) {
                guidedStudyCache.put(
                    userId,
                    "step",
                    stepIdentity(slug, realName),
                    entry.revision,
                    entry.etag,
                    entry.payload,
                    entry.contentHash,
                )
            }
        }
        guidedStudyCache.removeAlias(userId, "step", alias)
    }

    fun cacheGuidedResponse(ticket: GuidedProgressTicket, response: GuidedV2Response) {
        val chapter = response.chapter ?: return
        if (!canApplyGuided(ticket, chapter.version, chapter.generation)) return
        val userId = ticket.userId
        val slug = ticket.slug
        guidedStudyCache.put(
            userId,
            "manifest",
            slug,
            response.manifestRevision,
            response.etag,
            response.rawJson,
        )
        // The chapter version is used when the current step has no revision. If both are null, no
        // step entry is written.
        val stepRevision = response.currentStep?.revision ?: response.chapter?.version
        stepRevision?.let { revision ->
            guidedStudyCache.put(
                userId,
                "step",
                currentStepIdentity(slug),
                revision,
                response.etag,
                response.rawJson,
            )
        }
        response.progressJson?.let { progress ->
            guidedStudyCache.putProgress(
                userId,
                slug,
                response.chapter?.version ?: response.manifestRevision,
                progress,
                response.etag,
            )
        }
        api.guidedResourcePayloads(response.rawJson).forEach { resource ->
            guidedStudyCache.put(
                userId,
                "resource",
                resource.id,
                resource.revision,
                resource.etag,
                resource.json,
            )
        }
        refreshGuidedCacheStats(userId)
    }

}
