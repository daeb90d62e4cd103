package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.sydavex.tmtl.data.GuidedProgressGuard
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.GuidedReviewSchedule
import se.sydavex.tmtl.model.requiresLegacyPreview
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    private val api: TmtlApi = TmtlApi(),
    private val _state: MutableStateFlow<AppState> = MutableStateFlow(AppState()),
    val state: StateFlow<AppState> = _state,
    private val guidedProgressGuard: GuidedProgressGuard = GuidedProgressGuard()
) : ViewModel() {
    private var guidedReviewScheduleJob: Job? = null
    private var guidedReviewScheduleRequest = 0L

    fun closeGuidedReviewSchedule() {
        // Cancelling alone may come too late if the reply is already in flight. Clearing
        // reviewSchedule also removes the id that the pending update checks for.
        guidedReviewScheduleJob?.cancel()
        _state.update { current ->
            current.copy(
                chapterPlayer = current.chapterPlayer?.copy(reviewSchedule = null),
            )
        }
    }

    fun openGuidedReviewSchedule() {
        val current = _state.value
        val player = current.chapterPlayer ?: return
        val chapter = player.chapter ?: return
        val userId = current.user?.id ?: return
        // Without a player, chapter, user or ticket, nothing changes and no request starts.
        val ticket = guidedProgressGuard.ticket(userId, player.slug) ?: return
        // Each open takes a fresh id and stores it in the loading state first. A response is
        // applied only while the player still carries that id, so a late reply from an earlier
        // open is dropped.
        val requestId = ++guidedReviewScheduleRequest
        guidedReviewScheduleJob?.cancel()
        _state.update { state ->
            state.copy(
                chapterPlayer = state.chapterPlayer?.copy(
                    reviewSchedule = GuidedReviewSchedule(requestId = requestId),
                ),
            )
        }
        guidedReviewScheduleJob = viewModelScope.launch {
            // runCatching also catches the CancellationException raised when a newer open or close
            // cancels this job. onFailure rethrows it, so a cancelled load never writes an error
            // message.
            runCatching {
                // Preview is decided from the snapshot read at open, not from the state when the
                // coroutine runs.
                val preview = player.summary?.requiresLegacyPreview(current.user?.isAdmin == true) == true
                api.guidedReviewSchedule(
                    id = player.slug,
                    version = chapter.version,
                    preview = preview,
                )
            }
                .onSuccess { schedule ->
                    if (!canApplyGuided(ticket, chapter.version, chapter.generation)) return@onSuccess
                    _state.update { state ->
                        // Only the player still showing this request takes the result.
                        val active = state.chapterPlayer
                            ?.takeIf {
                                it.slug == player.slug &&
                                    it.reviewSchedule?.requestId == requestId
                            }
                            ?: return@update state
                        state.copy(
                            chapterPlayer = active.copy(
                                reviewSchedule = GuidedReviewSchedule(
                                    requestId = requestId,
                                    isLoading = false,
                                    groups = schedule,
                                ),
                            ),
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    if (!canApplyGuided(ticket)) return@onFailure
                    _state.update { state ->
                        val active = state.chapterPlayer
                            ?.takeIf {
                                it.slug == player.slug &&
                                    it.reviewSchedule?.requestId == requestId
                            }
                            ?: return@update state
                        state.copy(
                            chapterPlayer = active.copy(
                                reviewSchedule = GuidedReviewSchedule(
                                    requestId = requestId,
                                    isLoading = false,
                                    errorMessage = "The schedule could not be refreshed. " +
                                        "Check your connection and try again.",
                                ),
                            ),
                        )
                    }
                }
        }
    }
}
