package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.sydavex.tmtl.data.GuidedProgressGuard
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.orderedActivities
import se.sydavex.tmtl.model.requiresLegacyPreview
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    private val api: TmtlApi,
    private val _state: MutableStateFlow<AppState>,
    private val guidedProgressGuard: GuidedProgressGuard,
) : ViewModel() {
    val state: StateFlow<AppState> = _state

    fun previousGuidedActivity() {
        val current = _state.value
        val player = current.chapterPlayer ?: return
        val chapter = player.chapter ?: return
        val progress = player.progress ?: return
        val user = current.user ?: return
        if (!user.isAdmin) return
        // A sync already in progress is ignored without a toast. Only offline states tell the user
        // why nothing happened.
        if (current.offline || player.offline || player.syncing) {
            if (current.offline || player.offline) {
                _state.update { state ->
                    state.copy(
                        toast = "Offline review — changes are unavailable until reconnected.",
                    )
                }
                return
            }
            return
        }
        val steps = orderedActivities(chapter)
        val currentIndex = steps.indexOfFirst { it.id == progress.currentActivityId }
        // With more than one step, this stops at the first step, or when the current activity is
        // not among the steps (index -1). A chapter with zero or one step still goes ahead.
        if (steps.size > 1 && currentIndex <= 0) return
        val slug = player.slug
        // The ticket is taken before the player is marked syncing, so the reconcile step can tell
        // whether this user and chapter are still the ones the mutation was started for.
        val ticket = guidedProgressGuard.ticket(user.id, slug)
        // Only the player that is still open for this chapter is marked as syncing.
        _state.update { state ->
            val activePlayer = state.chapterPlayer
            if (activePlayer == null || activePlayer.slug != slug) {
                state
            } else {
                state.copy(chapterPlayer = activePlayer.copy(syncing = true, error = null))
            }
        }
        launchGuidedMutation(slug) {
            val result = runCatching { api.previousGuidedChapterStep(slug, chapter.version, chapter.generation) }
            // This is read from the player captured when the call was made, not from the current
            // state.
            val legacyPreview = player.summary?.requiresLegacyPreview(true) == true
            result.onSuccess { reconcileGuidedMutation(ticket, chapter.version, legacyPreview) }
                .onFailure { error ->
                    reconcileGuidedMutation(ticket, chapter.version, legacyPreview, error)
                }
        }
    }

    fun toggleGuidedStar(resourceId: String, starred: Boolean) {
        if (_state.value.offline || _state.value.chapterPlayer?.offline == true) {
            _state.update {
                it.copy(
                    toast = "Offline review — changes are unavailable until reconnected.",
                )
            }
            return
        }
        val guidedPlayer = _state.value.chapterPlayer
        val guidedChapter = guidedPlayer?.chapter
        // The item map is checked first, then the sentence map. If neither has the id, it is sent
        // as given.
        val guidedResourceId = guidedChapter?.content?.items?.get(resourceId)?.resourceId
            ?: guidedChapter?.content?.sentences?.get(resourceId)?.resourceId
            ?: resourceId
        viewModelScope.launch {
            runCatching {
                // The stored flag comes from the server's reply, not from the local toggle.
                api.setGuidedStar(guidedResourceId, !starred)
            }.onSuccess { serverStarred ->
                val counts = runCatching { api.studyCounts() }.getOrNull()
                _state.update { current ->
                    val activePlayer = current.chapterPlayer
                    val activeChapter = activePlayer?.chapter
                    val updatedChapter = activeChapter?.copy(
                        content = activeChapter.content.copy(
                            items = activeChapter.content.items.mapValues { (_, item) ->
                                if (item.id == resourceId) item.copy(starred = serverStarred) else item
                            },
                            sentences = activeChapter.content.sentences.mapValues { (_, sentence) ->
                                if (sentence.id == resourceId) sentence.copy(starred = serverStarred) else sentence
                            },
                        ),
                    )
                    val updatedPlayer = activePlayer?.copy(chapter = updatedChapter)
                    current.copy(
                        chapterPlayer = updatedPlayer,
                        repetitionDueCount = counts?.due ?: current.repetitionDueCount,
                        starredCount = counts?.starred ?: current.starredCount,
                        connectReadyCount = counts?.connectReady ?: current.connectReadyCount,
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(error = error.message ?: "The star could not be updated.") }
            }
        }
    }
}
