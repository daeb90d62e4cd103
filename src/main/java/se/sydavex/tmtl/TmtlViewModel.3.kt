package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import se.sydavex.tmtl.data.GuidedStudyCache
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.InvitationPreview
import se.sydavex.tmtl.model.InvitationStage
import se.sydavex.tmtl.model.InvitationState
import se.sydavex.tmtl.model.NativeSession
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    private val api: TmtlApi,
    private val guidedStudyCache: GuidedStudyCache
) : ViewModel() {
    /**
     * Holds whichever request is running: an invitation preview here, or presumably an account
     * request elsewhere. Cancelling it on a new preview drops the older request.
     */
    private var accountJob: Job? = null
    private var invitationToken: String? = null
    /**
     * Raised each time an invitation flow starts, restarts or is cancelled. A coroutine keeps the
     * value it started with, and its result applies only if the two still match.
     */
    private var invitationRevision = 0L
    private val _state = MutableStateFlow(AppState())
    private val state: StateFlow<AppState> = _state.asStateFlow()
    /**
     * Replaces the whole state with a signed-in one and keeps only availableUpdate, so any
     * invitation, error or old paths are dropped.
     */
    private suspend fun completeAuthentication(session: NativeSession) {
        invitationToken = null
        // Each compareAndSet loop re-reads and retries until no other write came between the read
        // and the update.
        while (true) {
            val current = _state.value
            if (_state.compareAndSet(current, AppState(
                    authenticated = true, loading = true, me = session.user, learningPath = session.learningPath,
                    availableUpdate = current.availableUpdate
                )
            )) break
        }
        guidedStudyCache.activateUser(session.user.id)
        val paths = try { api.paths() }
        catch (cause: Throwable) { if (cause is CancellationException) throw cause; while (true) { val current = _state.value
            val updated = current.copy(loading = false, pathsError = "Your account is ready. Retry to load the language paths.")
            if (_state.compareAndSet(current, updated)) break
        }
            return }
        while (true) { val current = _state.value; if (_state.compareAndSet(current, current.copy(loading = false, paths = paths))) break }
        // Progress is refreshed only when the session already has a learning path.
        if (session.learningPath != null) refresh()
    }
    fun openInvitation() {
        // Starts a blank invitation flow only when signed out, idle and with no request running.
        if (!_state.value.authenticated && !_state.value.loading && accountJob?.isActive != true) {
            invitationToken = null
            while (true) {
                val value = _state.value
                if (_state.compareAndSet(value, value.copy(invitation = InvitationState(revision = ++invitationRevision), error = null))) break
            }
        }
    }
    fun receiveInvitationLink(link: String) {
        // A stored API token counts as signed in even before state says so.
        if (_state.value.authenticated || api.hasToken) {
            while (true) { val current = _state.value
                val updated = current.copy(error = "You are already signed in. Sign out in Settings before opening an invitation for another account.")
                if (_state.compareAndSet(current, updated)) break
            }
            return
        }
        // A running preview may be replaced, but any other running request may not.
        if (accountJob?.isActive == true && _state.value.invitation?.stage != InvitationStage.PREVIEW) {
            while (true) { val current = _state.value
                val updated = current.copy(error = "Finish the current account request before opening another invitation.")
                if (_state.compareAndSet(current, updated)) break
            }
            return
        }
        val token = InvitationLinks.parseLink(link, "https://learning.example/api/v1")
        if (token == null) {
            // Stops any pending preview before showing the link error.
            cancelInvitation()
            while (true) { val current = _state.value
                val updated = current.copy(invitation = InvitationState(error = "This invitation link is not valid for TMTL.", revision = ++invitationRevision))
                if (_state.compareAndSet(current, updated)) break
            }
        } else previewInvitation(token)
    }
    fun previewInvitation(input: String) {
        if (_state.value.authenticated || api.hasToken) return
        val current = _state.value.invitation
        // While an accept request is busy, a new preview is ignored.
        if (current?.stage == InvitationStage.ACCEPT && current?.busy == true) return
        val token = InvitationLinks.parse(input, "https://learning.example/api/v1")
        accountJob?.cancel()
        invitationToken = token
        val revision = ++invitationRevision
        if (token == null) {
            while (true) { val current = _state.value
                val updated = current.copy(invitation = InvitationState(error = "Paste a valid TMTL invitation link or 64-character code.", revision = revision))
                if (_state.compareAndSet(current, updated)) break
            }
            return
        }
        while (true) { val current = _state.value
            val updated = current.copy(invitation = InvitationState(stage = InvitationStage.PREVIEW, revision = revision, busy = true))
            if (_state.compareAndSet(current, updated)) break
        }
        accountJob = viewModelScope.launch {
            // Results of superseded invitation requests are ignored.
            try {
                val invitation: InvitationPreview = api.invitation(token)
                // A result for an older revision is discarded.
                if (revision == invitationRevision) while (true) { val value = _state.value
                    val updated = value.copy(invitation = InvitationState(stage = InvitationStage.ACCEPT, preview = invitation, revision = revision))
                    if (_state.compareAndSet(value, updated)) break
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (revision == invitationRevision) {
                    // The token is cleared only if this request is still the current one.
                    invitationToken = null
                    while (true) { val value = _state.value
                        val updated = value.copy(invitation = InvitationState(error = "The invitation is unavailable. Check the link and connection, or request a new invitation.", revision = revision))
                        if (_state.compareAndSet(value, updated)) break
                    }
                }
            }
        }
    }
    fun cancelInvitation() {
        val current = _state.value.invitation
        if (current?.stage == InvitationStage.ACCEPT && current?.busy == true) return
        accountJob?.cancel()
        invitationToken = null
        // Bumping the revision also discards a preview result that arrives after cancellation.
        invitationRevision += 1
        while (true) { val value = _state.value
            val updated = value.copy(invitation = null, error = null)
            if (_state.compareAndSet(value, updated)) break
        }
    }
}
