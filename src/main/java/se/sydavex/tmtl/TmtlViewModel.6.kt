package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.sydavex.tmtl.data.ChapterProgressStore
import se.sydavex.tmtl.data.GuidedProgressGuard
import se.sydavex.tmtl.data.GuidedRequestCoordinator
import se.sydavex.tmtl.data.GuidedStudyCache
import se.sydavex.tmtl.data.mergeGuidedProgress
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.Chapter
import se.sydavex.tmtl.model.ChapterPlayerState
import se.sydavex.tmtl.model.GuidedChapterSummary
import se.sydavex.tmtl.model.NavTab
import se.sydavex.tmtl.model.StudyScope
import se.sydavex.tmtl.model.forChapter
import se.sydavex.tmtl.model.isStarted
import se.sydavex.tmtl.model.playerRoute
import se.sydavex.tmtl.model.requiresLegacyPreview
import se.sydavex.tmtl.network.GuidedStepDescriptor
import se.sydavex.tmtl.network.TmtlApi

// This file shows part 5 of 20 of the TmtlViewModel class: the handling of chapter refresh,
// study scope and study chapter selection, and the opening of guided chapters.
// Used here, declared in other parts:
//   private fun runRequest(block: suspend () -> Unit)
//   fun loadStudyCard(chapter: Chapter? = null)
//   fun currentStepIdentity(slug: String)
class TmtlViewModel(
    private val api: TmtlApi = TmtlApi(),
    private val chapterProgressStore: ChapterProgressStore,
    private val guidedStudyCache: GuidedStudyCache,
) : ViewModel() {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private var guidedWarmupJob: Job? = null
    private var guidedPrefetchJob: Job? = null
    private var guidedOpenJob: Job? = null
    private val guidedRequestCoordinator = GuidedRequestCoordinator()
    private val guidedNextSteps = mutableMapOf<String, GuidedStepDescriptor>()
    private val guidedResets = mutableSetOf<String>()
    private val guidedProgressGuard = GuidedProgressGuard()

    fun refreshChapters() {
        // Refresh is skipped while another request is loading, so requests do not overlap.
        if (_state.value.loading) return
        runRequest {
            val chapters = api.chapters()
            // If summaries fail, the previous ones are kept. A failure to load chapters goes to
            // runRequest instead.
            val guidedSummaries = runCatching {
                // Only admins get draft summaries.
                api.guidedChapterSummaries(includeDraft = _state.value.user?.isAdmin == true)
            }.getOrDefault(_state.value.guidedChapterSummaries)
            _state.update { it.copy(chapters = chapters, guidedChapterSummaries = guidedSummaries, error = null) }
        }
    }

    fun selectStudyScope(scope: StudyScope) {
        // Chapter scope clears the card and the chapter and does not load a card until a chapter
        // is picked.
        if (scope == StudyScope.CHAPTER) {
            _state.update {
                it.copy(
                    tab = NavTab.STUDY,
                    studyScope = StudyScope.CHAPTER,
                    studyCard = null,
                    studyChapter = null,
                    studyRevealed = false,
                    error = null,
                )
            }
        } else {
            _state.update {
                it.copy(
                    tab = NavTab.STUDY,
                    studyScope = scope,
                    studyAnswer = null,
                    studyFeedback = null,
                    studyExplanation = null,
                    studyHint = null,
                    studyRevealed = false,
                    studyRepairChapter = null,
                    studyRepairExplanations = emptySet(),
                    error = null,
                )
            }
            loadStudyCard()
        }
    }

    fun studyChapter(chapter: Chapter) {
        _state.update {
            it.copy(
                tab = NavTab.STUDY,
                studyScope = StudyScope.CHAPTER,
                studyChapter = chapter,
                chapterDetail = null,
                studyAnswer = null,
                studyFeedback = null,
                studyHint = null,
                studyRevealed = false,
                studyRepairCard = null,
                error = null,
            )
        }
        loadStudyCard()
    }

    fun openGuidedChapter(chapter: Chapter) {
        val state = _state.value
        val summary = state.guidedChapterSummaries.forChapter(chapter, state.chapters)
        // For example, "Intro to Loops!" becomes "intro_to_loops". A name with no letters or
        // digits becomes "chapter-<id>".
        if (summary == null) {
            // Without a known summary the slug is derived from the chapter name.
            openGuidedChapterBySlug(
                slug = chapter.name
                    .lowercase()
                    .replace(Regex("[^a-z0-9]+"), "_")
                    .trim('_')
                    .ifBlank { "chapter-${chapter.id}" },
                summary = null,
            )
        } else {
            openGuidedChapterBySlug(summary.slug, summary)
        }
    }

    fun openGuidedChapter(summary: GuidedChapterSummary) {
        openGuidedChapterBySlug(summary.slug, summary)
    }

    private fun openGuidedChapterBySlug(slug: String, summary: GuidedChapterSummary?) {
        val userId = _state.value.user?.id
        // While this user's chapter is resetting, opening it is refused so that old progress
        // cannot be shown or saved again.
        if (guidedResets.contains("$userId:$slug")) {
            _state.update { it.copy(error = "This guided chapter is resetting. Try again shortly.") }
            return
        }
        // Only one open, prefetch or warmup may run at a time, and a newer open always replaces
        // the older one.
        guidedOpenJob?.cancel()
        guidedPrefetchJob?.cancel()
        guidedWarmupJob?.cancel()
        val ticket = userId?.let { guidedProgressGuard.ticket(it, slug) }
        // With no user, the key uses 0, so all opens without a user share one coordinator key.
        val key = "${userId ?: 0L}:$slug"
        guidedRequestCoordinator.open(key)
        // A next step left from an earlier open is dropped. The cache or the remote load sets it
        // again.
        guidedNextSteps.remove(slug)
        val existingPlayer = _state.value.chapterPlayer
        // Reopening the chapter that is already loaded keeps the current player and switches tabs
        // without fetching again.
        if (existingPlayer?.slug == slug && existingPlayer.chapter != null) {
            _state.update {
                it.copy(
                    tab = NavTab.CHAPTERS,
                    loading = true,
                    chapterDetail = null,
                    studyAnswer = null,
                    studyFeedback = null,
                    studyExplanation = null,
                    studyHint = null,
                    studyRepairCard = null,
                    error = null,
                )
            }
            return
        }
        val useLegacy = summary?.requiresLegacyPreview(_state.value.user?.isAdmin == true) ?: false
        // The step cache is read only for non-legacy chapters with a signed-in user.
        val cachedEnvelope = if (useLegacy || userId == null) null else guidedStudyCache.load(userId, "step", currentStepIdentity(slug))
        val cachedLoad = cachedEnvelope?.let { record -> runCatching { api.parseGuidedV2Payload(record.payload, slug) }.getOrNull() }
        // A cached chapter is thrown away when its version differs from the summary. With no
        // summary, it is kept.
        val rawCachedChapter = cachedLoad?.chapter?.takeIf { chapter -> summary?.version?.let { chapter.version == it } ?: true }
        cachedLoad?.nextStep?.let { nextStep -> guidedNextSteps[slug] = nextStep }
        val cachedProgress = if (useLegacy || userId == null) null else rawCachedChapter?.let { chapter -> chapterProgressStore.load(userId, slug, chapter.version) }
        val mergedCachedProgress = rawCachedChapter?.let { chapter ->
            mergeGuidedProgress(chapter.version, chapter.generation, chapter.progress ?: summary?.progress, cachedProgress)
        }
        // The player shows cached content at once and marks it as generating when nothing was
        // cached. The remote load below then replaces it.
        _state.update {
            it.copy(
                tab = NavTab.CHAPTERS,
                chapterPlayer = ChapterPlayerState(
                    slug = slug,
                    summary = summary,
                    chapter = rawCachedChapter,
                    progress = mergedCachedProgress,
                    baseRoute = mergedCachedProgress.playerRoute(),
                    progressSynced = mergedCachedProgress?.isStarted == true,
                    generating = rawCachedChapter == null,
                    legacyFallback = false,
                ),
                loading = true,
                chapterDetail = null,
                studyAnswer = null,
                studyFeedback = null,
                studyExplanation = null,
                studyHint = null,
                studyRepairCard = null,
                error = null,
            )
        }
        guidedOpenJob = viewModelScope.launch {
            val remoteResult = if (useLegacy) {
                // Legacy loads bring no server progress, so only locally stored progress is
                // merged.
                api.guidedChapter(slug).map { Triple(it, null, userId?.let { id -> chapterProgressStore.load(id, slug, it.version) }) }
            } else {
                api.guidedStudyV2("step", slug, userId = userId).map { load ->
                    load.nextStep?.let { guidedNextSteps[slug] = it }
                    val progress = load.chapter?.progress ?: summary?.progress
                    // Without a chapter there is no version, so no local progress is loaded.
                    Triple(load.chapter, progress, userId?.let { id -> chapterProgressStore.load(id, slug, load.chapter?.version ?: return@let null) })
                }
            }
            guidedOpenJob = null
            // Only the latest open for this user and slug may apply its result. An earlier open
            // that finishes late is dropped here, so this key must keep the same form as the one
            // built before the request.
            if (!guidedRequestCoordinator.isCurrent("${userId ?: 0L}:$slug")) return@launch
            // The user moved to another chapter, so this result is not applied. Only the loading
            // flag is cleared.
            val selected = _state.value.chapterPlayer?.takeIf { it.slug == slug }
            if (selected == null) {
                if (guidedProgressGuard.isCurrent(ticket)) _state.update { it.copy(loading = false) }
                return@launch
            }
            remoteResult.onSuccess { (remoteChapter, remoteProgress, localPerformance) ->
                if (!guidedProgressGuard.isCurrent(ticket)) return@launch
                // When the remote load returns no chapter, the cached chapter stays in place.
                val chapter = remoteChapter ?: rawCachedChapter
                val progress = if (chapter != null) {
                    mergeGuidedProgress(
                        chapter.version,
                        chapter.generation,
                        chapter.progress ?: remoteProgress ?: selected.progress,
                        localPerformance,
                    )
                } else {
                    remoteProgress ?: selected.progress
                }
                // Progress is saved only when a user, a chapter and merged progress are all
                // present.
                if (userId != null && chapter != null && progress != null) {
                    chapterProgressStore.saveIfAhead(userId, slug, chapter.version, progress)
                }
                _state.update { state -> state.copy(loading = false, chapterPlayer = state.chapterPlayer?.copy(
                    chapter = chapter,
                    progress = progress,
                    baseRoute = progress.playerRoute(),
                    generating = chapter == null,
                    progressSynced = progress?.isStarted == true,
                    legacyFallback = false,
                ), error = null) }
            }.onFailure { error ->
                if (guidedProgressGuard.isCurrent(ticket)) {
                    // Cancellation is rethrown so that a job cancelled by a newer open ends
                    // instead of showing an error.
                    if (error is CancellationException) throw error
                    _state.update { state ->
                        state.copy(
                            loading = false,
                            error = error.userMessage(),
                        )
                    }
                }
            }
        }
    }

}
