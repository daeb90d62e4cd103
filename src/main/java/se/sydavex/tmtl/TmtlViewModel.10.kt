package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.sydavex.tmtl.data.GuidedProgressGuard
import se.sydavex.tmtl.data.GuidedRequestCoordinator
import se.sydavex.tmtl.data.mergeGuidedProgress
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.NavTab
import se.sydavex.tmtl.model.activity
import se.sydavex.tmtl.model.requiresLegacyPreview
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    private val api: TmtlApi = TmtlApi(),
) : ViewModel() {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private var guidedPrefetchJob: Job? = null
    /** Guided warm-up job. */
    private var guidedWarmupJob: Job? = null
    /** Job opening the current guided chapter. */
    private var guidedOpenJob: Job? = null
    private val guidedRequestCoordinator: GuidedRequestCoordinator = GuidedRequestCoordinator()
    /** Pending guided mutation jobs, keyed by chapter slug. */
    private val guidedMutationJobs: MutableMap<String, MutableSet<Job>> = mutableMapOf()
    /** In-flight guided-chapter resets keyed by user:slug, so one reset is one request. */
    private val guidedResets: MutableSet<String> = mutableSetOf()

    private val guidedProgressGuard: GuidedProgressGuard = GuidedProgressGuard()

    /**
     * Moves the guided activity cursor and, when [checkpoint] is given, stores it for the
     * current activity. The new progress is persisted, shown at once and then sent to the server.
     */
    fun updateGuidedActivityCursor(cursor: Int, checkpoint: Map<String, String>?) {
        val s = _state.value
        val player = s.chapterPlayer ?: return
        // Cursor moves are ignored while a reset or sync holds the player busy.
        if (player.syncing) return
        val chapter = player.chapter ?: return
        val previousProgress = player.progress ?: return
        val userId = s.user?.id ?: return
        // Taken before the request. A reset in between invalidates it, and the response is then
        // ignored.
        val ticket = guidedProgressGuard.ticket(userId, player.slug) ?: return
        if (s.offline || player.offline) {
            _state.update {
                it.copy(statusMessage = "Offline review \u2014 changes are unavailable until reconnected.")
            }
            return
        }
        val isAdmin = s.user?.isAdmin == true
        val activity = activity(chapter, previousProgress.currentActivityId) ?: return
        // Negative cursors clamp to the first step, e.g. -3 becomes 0.
        val index = cursor.coerceAtLeast(0)
        val progress = previousProgress.copy(
            cursor = index,
            checkpoint = checkpoint?.let { previousProgress.checkpoint + (activity.id to it) }
                ?: previousProgress.checkpoint,
        )
        // Legacy preview progress is persisted as preview-only.
        val cachedProgress = player.summary?.requiresLegacyPreview(isAdmin) == true
        // Saved locally before the UI update and the network call, so the move survives a failed
        // request.
        persistGuidedProgress(player.slug, progress, previewOnly = cachedProgress)
        _state.update { current ->
            val currentPlayer = current.chapterPlayer
            // The player may have switched chapters since the read above; only the same slug is
            // updated.
            if (currentPlayer?.slug == player.slug) {
                current.copy(chapterPlayer = currentPlayer.copy(progress = progress))
            } else {
                current
            }
        }
        // Per-chapter ordered mutation.
        launchGuidedMutation(player.slug) {
            val envelope = runCatching {
                api.updateGuidedChapterProgress(player.slug, activity.id, progress, isAdmin)
            }
            envelope.onSuccess { next ->
                if (!canApplyGuided(ticket, chapter.version, next?.generation ?: chapter.generation)) return@onSuccess
                if (next != null) {
                    _state.update { current ->
                        val currentPlayer = current.chapterPlayer
                        if (currentPlayer?.slug == player.slug) {
                            current.copy(
                                chapterPlayer = currentPlayer.copy(
                                    progress = mergeGuidedProgress(
                                        chapter.version,
                                        chapter.generation,
                                        next,
                                        currentPlayer.progress,
                                    ),
                                ),
                            )
                        } else {
                            current
                        }
                    }
                }
            }
            envelope.onFailure { error ->
                reconcileGuidedMutation(
                    ticket,
                    chapter.version,
                    previewOnly = player.summary?.requiresLegacyPreview(isAdmin) == true,
                    error = error,
                )
            }
        }
    }

    /** Close the guided chapter player, carrying its progress over to the chapter summaries. */
    fun closeGuidedChapter() {
        _state.update { state ->
            val player = state.chapterPlayer
            state.copy(
                chapterPlayer = null,
                selectedChapter = null,
                guidedReturnAvailable = false,
                activeTab = NavTab.CHAPTERS,
                statusMessage = null,
                guidedChapterSummaries = if (player?.progress == null) {
                    state.guidedChapterSummaries
                } else {
                    state.guidedChapterSummaries.map { summary ->
                        if (summary.slug == player.slug) {
                            summary.copy(progress = player.progress)
                        } else summary
                    }
                },
            )
        }
    }

    /** Return to guided play from chapter detail / catalog when a reference is still held. */
    fun returnToGuidedChapter() {
        // Without a held player there is nothing to return to, so the state is left untouched.
        if (_state.value.chapterPlayer == null) return
        _state.update {
            it.copy(
                selectedChapter = null,
                activeTab = NavTab.CHAPTERS,
                guidedReturnAvailable = true,
                selectedLesson = null,
                lessonPlayer = null,
                practiceSession = null,
                selectedReview = null,
                statusMessage = null,
            )
        }
    }

    /** Resets the current guided chapter's progress on the server. */
    fun resetGuidedChapter() {
        val s = _state.value
        val player = s.chapterPlayer ?: return
        val chapter = player.chapter ?: return
        val userId = s.user?.id ?: return
        val isAdmin = s.user?.isAdmin == true
        // Read before the chapter is cleared, so the session is applied with the summary's preview
        // setting.
        val cachedProgress = player.summary?.requiresLegacyPreview(isAdmin) == true
        if (s.offline || player.offline) {
            _state.update {
                it.copy(statusMessage = "Offline review \u2014 changes are unavailable until reconnected.")
            }
            return
        }
        if (player.syncing) return
        val resetKey = "$userId:${player.slug}"
        // add returns false when the same user and chapter reset is already in flight, so a
        // repeated tap sends no second request.
        if (!guidedResets.add(resetKey)) return
        // Invalidate older progress tickets for this chapter before the reset request.
        val priorJobs = guidedMutationJobs[player.slug].orEmpty().toList()
        // After invalidation, tickets taken earlier fail canApplyGuided, so responses to older
        // progress writes are dropped. The fresh ticket belongs to this reset alone.
        guidedProgressGuard.invalidate(userId, player.slug)
        val ticket = guidedProgressGuard.ticket(userId, player.slug)
        // Stop outstanding guided open, prefetch and warm-up jobs.
        guidedOpenJob?.cancel()
        guidedPrefetchJob?.cancel()
        guidedWarmupJob?.cancel()
        guidedRequestCoordinator.cancel()
        _state.update { current ->
            val currentPlayer = current.chapterPlayer
            if (currentPlayer?.slug == player.slug) {
                current.copy(
                    chapterPlayer = currentPlayer.copy(
                        chapter = null,
                        resetPending = true,
                        syncing = true,
                        error = null,
                    ),
                )
            } else {
                current
            }
        }
        viewModelScope.launch {
            // Earlier writes for this chapter are stale once the reset is sent.
            priorJobs.forEach { it.cancelAndJoin() }
            // Runs only after every earlier write has finished cancelling, so none of them can
            // reach the server after the reset.
            val envelope = runCatching {
                api.resetGuidedChapterProgress(player.slug, isAdmin)
            }
            // The request has already gone out at this point; only its result is discarded.
            if (ticket == null || !canApplyGuided(ticket, chapter.version, null)) {
                // A newer open superseded this reset; only clear the busy flags.
                guidedResets.remove(resetKey)
                _state.update { current ->
                    val currentPlayer = current.chapterPlayer
                    // resetPending being false means another path already settled this player, so
                    // it is left alone.
                    if (currentPlayer?.slug == player.slug && currentPlayer.resetPending) {
                        current.copy(
                            chapterPlayer = currentPlayer.copy(
                                resetPending = false,
                                syncing = false,
                            ),
                        )
                    } else {
                        current
                    }
                }
                return@launch
            }
            envelope.onSuccess { session ->
                if (session == null) {
                    _state.update {
                        guidedChromeState(
                            it,
                            lastGuided = "Reset unavailable: the server did not grant guided play. Try again shortly.",
                        )
                    }
                } else {
                    // The reset response carries the new session.
                    applyGuidedSession(ticket, session, cachedProgress = cachedProgress)
                    refreshDashboard()
                }
            }
            envelope.onFailure { error ->
                guidedResets.remove(resetKey)
                _state.update { current ->
                    val currentPlayer = current.chapterPlayer
                    if (currentPlayer?.slug == player.slug && currentPlayer.resetPending) {
                        current.copy(
                            chapterPlayer = currentPlayer.copy(
                                resetPending = false,
                                syncing = false,
                                error = error.message ?: "Could not reset this chapter. Try again in a moment.",
                            ),
                            chapterLessonError = error.message ?: "Could not reset this chapter. Try again in a moment.",
                        )
                    } else {
                        current
                    }
                }
            }
        }
    }
}
