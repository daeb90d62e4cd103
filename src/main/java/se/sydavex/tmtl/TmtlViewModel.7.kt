package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import se.sydavex.tmtl.data.GuidedProgressGuard
import se.sydavex.tmtl.data.mergeGuidedProgress
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.ChapterPlayerRoute
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.model.NavTab
import se.sydavex.tmtl.model.activity
import se.sydavex.tmtl.model.firstIncompleteActivity
import se.sydavex.tmtl.model.nextActivity
import se.sydavex.tmtl.model.requiresLegacyPreview
import se.sydavex.tmtl.network.GuidedStepDescriptor
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    private val container: TmtlContainer,
    private val api: TmtlApi = TmtlApi(apiBaseUrl = container.apiBaseUrl, session = container.session),
) : ViewModel() {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val guidedNextSteps = mutableMapOf<String, GuidedStepDescriptor>()
    private val guidedProgressGuard = GuidedProgressGuard()

    fun startGuidedChapter() {
        val appState = _state.value
        val player = appState.chapterPlayer ?: return
        val chapter = player.chapter ?: return
        // A sync is already in flight for this player, so a second start is ignored rather than
        // run alongside it.
        if (player.syncing) return
        if (appState.offline || player.offline) {
            _state.update { it.copy(statusMessage = OfflineGuidedMessage) }
            return
        }
        val isAdmin = appState.user?.isAdmin() == true
        // A chapter with no saved progress starts from empty progress stamped with the chapter's
        // own version and generation.
        val initialProgress = player.progress ?: GuidedChapterProgress(
            chapterVersion = chapter.version,
            chapterGeneration = chapter.generation,
        )
        // Without a signed-in user id no ticket is issued and nothing is persisted or sent. The
        // ticket must be taken before any state changes so later results can be checked against
        // it.
        val ticket = appState.user?.id?.let { guidedProgressGuard.ticket(it, player.slug) } ?: return
        // A null activity means every activity is already done, so the chapter is marked
        // "completed" at once.
        val activity = chapter.firstIncompleteActivity(initialProgress)
        val progress = initialProgress.copy(
            status = if (activity == null) "completed" else "in_progress",
            currentSectionId = activity?.sectionId,
            currentActivityId = activity?.id,
            currentStepIndex = 0,
        )
        // The local copy is written before the request, so progress survives if the call fails.
        persistGuidedProgress(player.slug, progress, player.summary?.requiresLegacyPreview(isAdmin) == true)
        _state.update {
            it.copy(
                chapterPlayer = player.copy(
                    progress = progress,
                    route = ChapterPlayerRoute.ACTIVITY,
                    hasActivity = activity != null,
                    error = null,
                ),
                offline = true,
                tab = NavTab.CHAPTERS,
                statusMessage = null,
            )
        }
        launchGuidedMutation(player.slug) {
            val result = runCatching {
                api.startGuidedChapter(player.slug, chapter.version, chapter.generation, isAdmin)
            }
            if (result.isSuccess) {
                val serverProgress = result.getOrNull()
                // When the server returns no generation, the chapter's own generation is used for
                // the check.
                if (canApplyGuided(ticket, chapter.version, serverProgress?.generation ?: chapter.generation) && serverProgress != null) {
                    _state.update {
                        // The user may have opened another chapter while the request ran; the
                        // result is merged only into the same slug.
                        val current = it.chapterPlayer?.takeIf { value -> value.slug == player.slug }
                        if (current == null) it
                        else it.copy(
                            chapterPlayer = current.copy(
                                progress = mergeGuidedProgress(chapter.version, chapter.generation, serverProgress, current.progress),
                            ),
                        )
                    }
                }
            }
            result.exceptionOrNull()?.let {
                if (canApplyGuided(ticket)) reconcileGuidedMutation(ticket, chapter.version, player.summary?.requiresLegacyPreview(isAdmin) == true, it)
            }
        }
    }

    fun completeGuidedActivity(activityId: String? = null) {
        val appState = _state.value
        val player = appState.chapterPlayer ?: return
        val chapter = player.chapter ?: return
        if (player.syncing) return
        if (appState.offline || player.offline) {
            _state.update { it.copy(statusMessage = OfflineGuidedMessage) }
            return
        }
        val initialProgress = player.progress ?: return
        val isAdmin = appState.user?.isAdmin() == true
        val previewOnly = player.summary?.requiresLegacyPreview(isAdmin) == true
        val blockingAdvanceAllowed = !previewOnly
        val ticket = appState.user?.id?.let { guidedProgressGuard.ticket(it, player.slug) } ?: return
        // With no argument, the activity the progress currently points at is the one completed.
        val activity = chapter.activity(activityId ?: initialProgress.currentActivityId) ?: return
        // Completing an activity twice is a no-op, so a repeated tap sends nothing.
        if (activity.id in initialProgress.completedActivityIds) return
        val completed = initialProgress.completedActivityIds + activity.id
        val next = chapter.nextActivity(activity.id, completed)
        val descriptor = guidedNextSteps[player.slug]
        // The chapter counts as "completed" only when no local next activity exists and the server
        // gave no next step. Otherwise that step's key becomes the current activity.
        val progress = initialProgress.copy(
            status = if (next == null && descriptor == null) "completed" else "in_progress",
            currentSectionId = next?.sectionId,
            currentActivityId = next?.id ?: descriptor?.key,
            completedActivityIds = completed,
            currentStepIndex = 0,
            activityStates = emptyMap(),
        )
        persistGuidedProgress(player.slug, progress, previewOnly)
        _state.update {
            // If another chapter is open, state is left unchanged.
            val current = it.chapterPlayer?.takeIf { value -> value.slug == player.slug } ?: return@update it
            it.copy(
                guidedChapterSummaries = it.guidedChapterSummaries.map { summary ->
                    if (summary.slug == player.slug) summary.copy(progress = progress) else summary
                },
                chapterPlayer = current.copy(
                    message = null,
                    progress = progress,
                    syncing = true,
                    offline = true,
                    error = null,
                ),
            )
        }
        launchGuidedMutation(player.slug) {
            val result = runCatching { api.updateGuidedChapterProgress(player.slug, activity.id, progress, isAdmin) }
            if (result.isSuccess) {
                reconcileGuidedMutation(ticket, chapter.version, !blockingAdvanceAllowed)
            } else {
                reconcileGuidedMutation(ticket, chapter.version, !blockingAdvanceAllowed, result.exceptionOrNull()!!)
            }
        }
    }

    private companion object {
        const val OfflineGuidedMessage = "Offline review — changes are unavailable until reconnected."
    }
}
