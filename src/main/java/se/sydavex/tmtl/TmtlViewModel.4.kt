package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.sydavex.tmtl.data.GuidedRequestCoordinator
import se.sydavex.tmtl.data.GuidedStudyCache
import se.sydavex.tmtl.data.UserModeStore
import se.sydavex.tmtl.model.AdminWorkspace
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.InvitationStage
import se.sydavex.tmtl.model.NavTab
import se.sydavex.tmtl.network.GuidedStepDescriptor
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    private val api: TmtlApi,
    private val userModeStore: UserModeStore,
    private val guidedStudyCache: GuidedStudyCache,
) : ViewModel() {
    private var accountJob: Job? = null
    private var invitationRevision = 0L
    private var invitationToken: String? = null
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val seenCardsByScope = mutableMapOf<String, MutableSet<Long>>()
    private val adminWorkspaceCache = mutableMapOf<String, AdminWorkspace>()
    private val guidedRequestCoordinator = GuidedRequestCoordinator()
    private val guidedNextSteps = mutableMapOf<String, GuidedStepDescriptor>()

    fun acceptInvitation(name: String, password: String, confirmation: String) {
        val invitation = _state.value.invitation ?: return
        val token = invitationToken ?: return
        if (_state.value.authenticated || invitation.stage != InvitationStage.ACCEPT || invitation.busy) return
        // Only one account request runs at a time.
        if (accountJob?.isActive == true) return
        // Input that breaks these rules (blank name, password under 8 characters, mismatched
        // confirmation) is dropped without any message.
        if (name.trim().isEmpty() || password.length < 8 || password != confirmation) return
        // Setting `busy` before launching makes repeat taps fail the `busy` check above.
        _state.update { it.copy(invitation = invitation.copy(busy = true, message = null)) }
        accountJob = viewModelScope.launch {
            try {
                val session = api.acceptInvitation(token, name.trim(), password, confirmation)
                completeAuthentication(session)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    // The revision is bumped on each failure, so a retry that fails with the same
                    // message still yields a state unequal to the last one.
                    invitationRevision += 1
                    it.copy(
                        invitation = invitation.copy(
                            busy = false,
                            message = "Could not confirm account creation. Check your name and password, then retry. If already accepted, cancel and sign in with your invited email. For an expired invitation, request a new one.",
                            revision = invitationRevision,
                        ),
                    )
                }
            }
        }
    }

    fun logout() {
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            api.logout()
            clearAccount()
        }
    }

    private suspend fun clearAccount(message: String? = null) {
        // Cancel every other coroutine of this view model, but not the one doing the clearing.
        val currentJob = coroutineContext[Job]
        viewModelScope.coroutineContext[Job]
            ?.children
            ?.filter { it != currentJob }
            ?.forEach { it.cancel() }
        api.clearSession()
        guidedRequestCoordinator.cancel()
        guidedNextSteps.clear()
        _state.value.user?.let { guidedStudyCache.clearUser(it.id) }
        guidedStudyCache.clearActiveUser()
        seenCardsByScope.clear()
        adminWorkspaceCache.clear()
        invitationToken = null
        // Bumped here too, so invitation state after sign-out never shares a revision with an
        // earlier one.
        invitationRevision += 1
        // Only `availableUpdate` and the optional message outlive the account; every other field
        // goes back to its `AppState()` default.
        _state.value = AppState(message = message, availableUpdate = _state.value.availableUpdate)
    }

    fun changePassword(currentPassword: String, password: String, confirmation: String) {
        if (_state.value.loading) return
        runRequest {
            api.changePassword(currentPassword, password, confirmation)
            // A password change ends the session, so the user must sign in again.
            clearAccount("Password changed. Sign in again with your new password.")
        }
    }

    fun setShowCantoneseCharacters(show: Boolean) {
        val user = _state.value.user ?: return
        // Shown at once; the user the server returns then replaces this local copy.
        _state.update { it.copy(user = user.copy(showCantoneseCharacters = show)) }
        runRequest {
            val updated = api.updateSettings(show)
            _state.update { it.copy(user = updated, message = "Display settings saved.") }
        }
    }

    fun toggleWorkspace() {
        val user = _state.value.user ?: return
        if (!user.canSwitchModes) return
        val adminMode = _state.value.adminMode
        val enableAdmin = !adminMode
        userModeStore.setAdminMode(enableAdmin)
        if (enableAdmin) {
            adminWorkspaceCache.clear()
        }
        _state.update {
            it.copy(
                recordingUris = emptyMap(),
                recordingsCursor = null,
                card = null,
                article = null,
                recordingsUri = null,
                tab = if (enableAdmin) NavTab.RECORDINGS else NavTab.STUDY,
                adminMode = enableAdmin,
                selectedRecording = null,
                articleCanGoBack = false,
                message = if (enableAdmin) "Admin workspace active." else "User workspace active.",
                adminTab = if (enableAdmin) "requested" else it.adminTab,
                adminWorkspace = null,
                adminError = null,
                adminLoading = false,
                selectedSubmission = null,
                reviewMessage = null,
                selectedRecordingIds = emptySet(),
                guidedStep = null,
                guidedError = null,
                seenCardIds = emptySet(),
            )
        }
        if (enableAdmin) {
            loadAdminWorkspace()
        } else {
            loadStudyCard()
        }
    }
}
