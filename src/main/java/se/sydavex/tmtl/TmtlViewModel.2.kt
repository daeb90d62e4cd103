package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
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
import se.sydavex.tmtl.data.UserModeStore
import se.sydavex.tmtl.model.AdminWorkspace
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.network.GuidedStepDescriptor
import se.sydavex.tmtl.network.TmtlApi
import se.sydavex.tmtl.update.AppUpdateChecker
import se.sydavex.tmtl.update.UpdateInstallResult

class TmtlViewModel(
    private val api: TmtlApi,
    private val updateChecker: AppUpdateChecker,
    private val userModeStore: UserModeStore,
    private val chapterProgressStore: ChapterProgressStore,
    private val guidedStudyCache: GuidedStudyCache,
) : ViewModel() {
    /**
     * The starting auth state comes from whether the API already holds a token.
     */
    private val _state = MutableStateFlow(AppState(authenticated = api.hasToken))
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val seenCardsByScope = mutableMapOf<String, MutableSet<Long>>()
    private val adminWorkspaceCache = mutableMapOf<String, AdminWorkspace>()
    private val guidedRequestCoordinator = GuidedRequestCoordinator()
    private val guidedNextSteps = mutableMapOf<String, GuidedStepDescriptor?>()
    private val guidedMutationJobs = mutableMapOf<String, MutableSet<Job>>()
    private val guidedResets = mutableSetOf<String>()
    private val guidedProgressGuard = GuidedProgressGuard()
    private var accountJob: Job? = null
    private var guidedOpenJob: Job? = null
    private var guidedPrefetchJob: Job? = null
    private var guidedWarmupJob: Job? = null
    private var guidedReviewScheduleJob: Job? = null
    private var adminSearchJob: Job? = null
    private var guidedReviewScheduleRequest = 0L
    private var invitationToken: String? = null
    private var invitationRevision = 0L

    init {
        checkForUpdate()
        // Data is only loaded at startup when a token exists.
        if (api.hasToken) refresh()
    }

    // Tracks the job per slug until it completes.
    private fun launchGuidedMutation(slug: String, block: suspend () -> Unit) {
        val active = guidedMutationJobs.getOrPut(slug) { mutableSetOf() }
        // Starting lazily lets the job be added to the slug's set and get its completion handler
        // before its block can run, so a running mutation is never missing from the set.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) { block() }
        active += job
        // Removal runs on any completion, including failure or cancellation. The slug's set stays
        // in the map even when it is empty.
        job.invokeOnCompletion { active -= job }
        job.start()
    }

    fun checkForUpdate() {
        viewModelScope.launch {
            // A failed check is ignored. A null result also leaves the current update state
            // unchanged.
            runCatching { updateChecker.check() }
                .getOrNull()
                ?.let { update -> _state.update { it.copy(availableUpdate = update, updateMessage = null) } }
        }
    }

    fun dismissUpdate() {
        // Updates that drop support for this build cannot be dismissed.
        if (_state.value.availableUpdate?.minSupportedVersion?.let { it > 118L } == true) return
        _state.update { it.copy(availableUpdate = null, updateMessage = null) }
    }

    fun openInstallPermissionSettings() {
        updateChecker.openInstallPermissionSettings()
    }

    fun installUpdate() {
        val update = _state.value.availableUpdate ?: return
        viewModelScope.launch {
            _state.update { it.copy(updateInstalling = true, updateMessage = null) }
            // Any exception counts as FAILED, so updateInstalling is always reset afterwards.
            val result = runCatching { updateChecker.downloadAndInstall(update) }.getOrDefault(UpdateInstallResult.FAILED)
            val message = when (result) {
                UpdateInstallResult.STARTED -> "The Android installer is opening."
                UpdateInstallResult.PERMISSION_REQUIRED -> "Allow TMTL to install updates, then tap Install again."
                UpdateInstallResult.FAILED -> "The update could not be downloaded or verified."
            }
            _state.update { it.copy(updateInstalling = false, updateMessage = message) }
        }
    }

    fun login(email: String, password: String) {
        // A second call while signed in, loading or with a sign-in still running is ignored, so
        // taps cannot start duplicate logins.
        if (_state.value.authenticated || _state.value.loading || accountJob?.isActive == true) return
        cancelInvitation()
        _state.update { it.copy(loading = true, notice = null, error = null) }
        accountJob = viewModelScope.launch {
            try {
                val session = api.login(email = email, password = password).getOrThrow()
                completeAuthentication(session)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                _state.update { it.copy(loading = false, error = "Sign in failed. Check your details and connection, then try again.") }
            }
        }
    }

}
