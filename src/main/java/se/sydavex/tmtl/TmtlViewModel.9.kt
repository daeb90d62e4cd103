package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import se.sydavex.tmtl.data.GuidedProgressGuard
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.GuidedAttemptPayload
import se.sydavex.tmtl.model.requiresLegacyPreview
import se.sydavex.tmtl.network.GuidedProgressConflictException
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    private val api: TmtlApi
) : ViewModel() {
    private val guidedProgressGuard = GuidedProgressGuard()

    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    fun submitGuidedAttempt(
        payload: GuidedAttemptPayload,
        onSaved: (() -> Unit)? = null,
        onFailure: ((String) -> Unit)? = null
    ) {
        // All checks below read this one snapshot, not later state.
        val before = _state.value
        val snapshot = before.chapterPlayer ?: return
        if (snapshot.syncing) {
            onFailure?.invoke("Wait for this step to finish loading.")
            return
        }

        val slug = snapshot.slug
        val preview = before.user?.isAdmin == true
        // Offline is reported twice: as the screen message and through onFailure.
        if (before.offline || snapshot.offline) {
            _state.update { current ->
                current.copy(message = "Offline review — changes are unavailable until reconnected.")
            }
            onFailure?.invoke("Offline review — changes are unavailable until reconnected.")
            return
        }
        val userId = before.user?.id ?: return
        // Without a ticket the call returns silently and no callback runs.
        val ticket = guidedProgressGuard.ticket(userId, snapshot.slug)
            ?: return

        // Caller-supplied version and generation win; otherwise they come from the snapshot read
        // before launch. Generation prefers progress over chapter.
        val versionedPayload = payload.copy(
            chapterVersion = payload.chapterVersion ?: snapshot.chapter?.version,
            expectedGeneration = payload.expectedGeneration
                ?: snapshot.progress?.generation
                ?: snapshot.chapter?.generation
        )
        launchGuidedMutation(snapshot.slug) {
            runCatching { api.submitGuidedChapterAttempt(slug, versionedPayload, preview) }
                .onSuccess {
                    val playerNow = _state.value.chapterPlayer
                    val freshTicket = canApplyGuided(
                        ticket,
                        versionedPayload.chapterVersion,
                        versionedPayload.expectedGeneration
                    )
                    // Only report success while the player still shows the submitted activity.
                    if (
                        freshTicket &&
                        playerNow?.slug == slug &&
                        playerNow.progress?.currentActivityId == payload.activityId &&
                        playerNow.progress?.activityCursor == payload.activityCursor
                    ) onSaved?.invoke()
                }
                .onFailure { thrown ->
                    if (thrown is CancellationException) throw thrown
                    // When the ticket check fails, the failure is dropped: neither onFailure nor
                    // the error state is touched.
                    if (!canApplyGuided(ticket)) return@onFailure
                    if (thrown is GuidedProgressConflictException) {
                        // A conflict is reconciled only when a chapter version is known; without
                        // one it is dropped and the caller hears nothing.
                        versionedPayload.chapterVersion?.let {
                            reconcileGuidedMutation(
                                ticket,
                                it,
                                snapshot.summary.let { summary ->
                                    summary != null && requiresLegacyPreview(summary, preview)
                                },
                                thrown
                            )
                        }
                    } else {
                        // Network errors get a fixed retry hint rather than the exception text.
                        val message = when (thrown) {
                            is IOException ->
                                "Connection unavailable. Reconnect and retry this review."
                            else -> thrown.message ?: "The attempt could not be saved."
                        }
                        // A supplied onFailure replaces the shared error state, so the message
                        // appears in exactly one place.
                        if (onFailure != null) {
                            onFailure(message)
                        } else {
                            _state.update { it.copy(error = message) }
                        }
                    }
                }
        }
    }

    fun updateGuidedActivityCursor(cursor: Int) {
        updateGuidedActivityCursor(cursor, null)
    }

    fun updateGuidedScroll(activityId: String, position: Int) {
        _state.update { current ->
            val player = current.chapterPlayer
            if (player != null) {
                current.copy(
                    chapterPlayer = player.copy(
                        scrollPositions = player.scrollPositions + (activityId to position.coerceAtLeast(0))
                    )
                )
            } else current
        }
    }
}
