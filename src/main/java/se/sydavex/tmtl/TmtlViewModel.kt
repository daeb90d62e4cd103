/*
 * Holds the app's whole UI state in one StateFlow and turns user actions into requests against
 * TmtlApi, writing each result back with copy-based updates. Plain requests go through runRequest,
 * which sets the loading flag and records any error message, while card study keeps per-scope seen
 * sets so the server does not repeat cards. Guided chapters combine an on-device cache and
 * progress store with server sessions. A ticket from GuidedProgressGuard is taken before each
 * progress change, changes for one slug are queued in order, and reconcileGuidedMutation reloads
 * the session afterwards. Sign-in and invitation flows share one account job and a revision
 * counter that discards results of superseded requests.
 */
package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import se.sydavex.tmtl.data.ChapterProgressStore
import se.sydavex.tmtl.data.GuidedProgressGuard
import se.sydavex.tmtl.data.GuidedProgressTicket
import se.sydavex.tmtl.data.GuidedRequestCoordinator
import se.sydavex.tmtl.data.GuidedStudyCache
import se.sydavex.tmtl.data.UserModeStore
import se.sydavex.tmtl.data.mergeGuidedProgress
import se.sydavex.tmtl.model.AdminWorkspace
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.BackLayer
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.Chapter
import se.sydavex.tmtl.model.ChapterPlayerRoute
import se.sydavex.tmtl.model.ChapterPlayerState
import se.sydavex.tmtl.model.GuidedAttemptPayload
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.model.GuidedChapterSummary
import se.sydavex.tmtl.model.GuidedReviewSchedule
import se.sydavex.tmtl.model.InvitationPreview
import se.sydavex.tmtl.model.InvitationStage
import se.sydavex.tmtl.model.InvitationState
import se.sydavex.tmtl.model.NativeSession
import se.sydavex.tmtl.model.NavTab
import se.sydavex.tmtl.model.RecordingCatalogItem
import se.sydavex.tmtl.model.StudyCounts
import se.sydavex.tmtl.model.StudyScope
import se.sydavex.tmtl.model.User
import se.sydavex.tmtl.model.activity
import se.sydavex.tmtl.model.backLayer
import se.sydavex.tmtl.model.bottomNavDestination
import se.sydavex.tmtl.model.firstIncompleteActivity
import se.sydavex.tmtl.model.forChapter
import se.sydavex.tmtl.model.hasActiveChapterStudy
import se.sydavex.tmtl.model.isStarted
import se.sydavex.tmtl.model.nextActivity
import se.sydavex.tmtl.model.orderedActivities
import se.sydavex.tmtl.model.playerRoute
import se.sydavex.tmtl.model.requiresLegacyPreview
import se.sydavex.tmtl.model.stepBackFromCardDetail
import se.sydavex.tmtl.network.GuidedProgressConflictException
import se.sydavex.tmtl.network.GuidedStepDescriptor
import se.sydavex.tmtl.network.GuidedV2Response
import se.sydavex.tmtl.network.TmtlApi
import se.sydavex.tmtl.update.AppUpdateChecker
import se.sydavex.tmtl.update.UpdateInstallResult

/**
 * Cache identity for the alias that holds a chapter's current step payload; for slug "intro" it
 * yields "current:intro". cacheGuidedResponse writes the alias and openGuidedChapterBySlug reads
 * it when a chapter opens. invalidateGuidedCurrentStep copies its content under a step key before
 * removing it.
 */
internal fun currentStepIdentity(slug: String): String = "current:$slug"

/**
 * Cache identity for one keyed step of a chapter, used by prefetching; slug "intro" and step key
 * "greet" give "intro:greet".
 */
internal fun stepIdentity(slug: String, key: String): String = "$slug:$key"

private const val CACHE_KIND_MANIFEST = "manifest"
private const val CACHE_KIND_PROGRESS = "progress"
private const val CACHE_KIND_STEP = "step"
private const val CACHE_KIND_RESOURCE = "resource"
/**
 * Shown when a guided change is attempted while the app or the chapter player is marked offline.
 */
private const val OFFLINE_MESSAGE = "Offline review — changes are unavailable until reconnected."
/**
 * Pause before a prefetch starts, so that a newer open or reconcile arriving quickly can make it
 * stale and it returns without a request.
 */
private const val PREFETCH_DELAY_MS = 80L

/**
 * Owns one AppState and exposes it read-only through state. Each public method either edits that
 * state directly or launches a coroutine in viewModelScope whose result is copied back in. The API
 * client, progress store and guard are internal so package-level guided helpers such as
 * launchGuidedChapterWarmups can use them.
 */
class TmtlViewModel(
    internal val api: TmtlApi,
    private val updateChecker: AppUpdateChecker,
    private val userModeStore: UserModeStore,
    internal val chapterProgressStore: ChapterProgressStore,
    private val guidedStudyCache: GuidedStudyCache,
) : ViewModel() {
    /**
     * Starts authenticated only when the API already holds a token, so a stored session counts as
     * signed in before refresh confirms it. The field is internal so the guided helpers in this
     * package can update state.
     */
    internal val _state = MutableStateFlow(AppState(authenticated = api.hasToken))
    val state: StateFlow<AppState> = _state.asStateFlow()
    /**
     * Card ids already served, per study scope, keyed by scopeKey such as "STARRED:0" or
     * "CHAPTER:12". nextFor sends the set as an exclusion list and empties it when the scope runs
     * dry. The sets live only in memory and are cleared on a path change and on sign-out.
     */
    private val seenCardsByScope = mutableMapOf<String, MutableSet<Long>>()
    /**
     * Admin workspace results keyed by tab and trimmed query. A hit is shown without a request, so
     * each admin change that alters the list clears the whole map before reloading.
     */
    private val adminWorkspaceCache = mutableMapOf<String, AdminWorkspace>()
    /**
     * Tracks which user:slug chapter is current for guided requests. open marks one chapter
     * current, cancel drops it, and prefetches check isCurrent before running.
     */
    private val guidedRequestCoordinator = GuidedRequestCoordinator()
    /**
     * Server-provided descriptor of the step after the current one, per slug.
     * completeGuidedActivity uses it when the local chapter has no next activity, and
     * prefetchGuidedNext loads that step ahead of time.
     */
    internal val guidedNextSteps = mutableMapOf<String, GuidedStepDescriptor>()
    /** Pending guided mutation jobs, keyed by chapter slug. */
    private val guidedMutationJobs = mutableMapOf<String, MutableSet<Job>>()
    /** In-flight guided-chapter resets keyed by user:slug, so one reset is one request. */
    internal val guidedResets = mutableSetOf<String>()
    /**
     * Issues tickets per user and slug. invalidate makes earlier tickets stale, and accept checks
     * a version and generation against a ticket; canApplyGuided combines these checks to drop the
     * results of superseded guided requests.
     */
    internal val guidedProgressGuard = GuidedProgressGuard()
    /**
     * The one sign-in, invitation-preview or invitation-accept request in flight. login and
     * acceptInvitation refuse to start while it is active.
     */
    private var accountJob: Job? = null
    /** Job opening the current guided chapter. */
    private var guidedOpenJob: Job? = null
    /**
     * Only one step prefetch runs at a time. prefetchGuidedNext cancels the previous one, and
     * opens, resets, reconciles and cache clears cancel it as well.
     */
    private var guidedPrefetchJob: Job? = null
    /** Guided warm-up job. */
    private var guidedWarmupJob: Job? = null
    /**
     * Fetch of the review schedule; opening the schedule again or closing it cancels this job.
     */
    private var guidedReviewScheduleJob: Job? = null
    /**
     * Debounce job for admin search; each keystroke cancels the pending one.
     */
    private var adminSearchJob: Job? = null
    /**
     * Counter for review schedule requests. Each open takes the next id, and a result is applied
     * only while the player's schedule still carries that id.
     */
    private var guidedReviewScheduleRequest = 0L
    /**
     * Invitation token from the last parsed preview input, which acceptInvitation needs. It is
     * cleared on cancel, on a failed preview, on sign-in and on sign-out.
     */
    private var invitationToken: String? = null
    /**
     * Raised whenever an invitation flow starts, is cancelled or fails. A preview result applies
     * only if the revision it captured still matches this value.
     */
    private var invitationRevision = 0L

    /**
     * Checks for an app update at once. When a token is already stored, the account is reloaded
     * without a new sign-in.
     */
    init {
        checkForUpdate()
        if (api.hasToken) refresh()
    }

    // Tracks the job per slug until it completes.
    private fun launchGuidedMutation(slug: String, block: suspend () -> Unit) {
        // The set for a slug is created on first use and stays in the map after it empties.
        val active = guidedMutationJobs.getOrPut(slug) { mutableSetOf() }
        // A chapter's mutations reach the server in order: each waits for those started before it.
        val earlier = active.toList()
        // The lazy start lets the job be added to the set before it runs. viewModelScope
        // dispatches immediately on the main thread, so an eager job that finished without
        // suspending would fire its completion handler before being added, and would then stay in
        // the set. joinAll also returns for earlier jobs that were cancelled, so a cancelled
        // mutation does not block later ones.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) { earlier.joinAll(); block() }
        active += job
        // Removes the job from the slug's set when it completes, is cancelled or fails. Later
        // mutations therefore wait only on unfinished work.
        job.invokeOnCompletion { active -= job }
        job.start()
    }

    /**
     * Any failure of the check is ignored, and a null result leaves the state as it was. Only a
     * found update replaces availableUpdate and clears the old message.
     */
    fun checkForUpdate() {
        viewModelScope.launch {
            runCatching { updateChecker.check() }
                .getOrNull()
                ?.let { update -> _state.update { it.copy(availableUpdate = update, updateMessage = null) } }
        }
    }

    fun dismissUpdate() {
        // Updates that drop support for this build cannot be dismissed.
        if (_state.value.availableUpdate?.minSupportedVersion?.let { it > BuildConfig.VERSION_CODE } == true) return
        _state.update { it.copy(availableUpdate = null, updateMessage = null) }
    }

    // Clears the update dialog's message and leaves the offered update in place.
    fun dismissMessage() {
        _state.update { it.copy(updateMessage = null) }
    }

    fun openInstallPermissionSettings() {
        updateChecker.openInstallPermissionSettings()
    }

    /**
     * Does nothing when no update is offered. updateInstalling stays set for the whole download.
     * An exception counts as FAILED, and each result is turned into the update message.
     */
    fun installUpdate() {
        val update = _state.value.availableUpdate ?: return
        viewModelScope.launch {
            _state.update { it.copy(updateInstalling = true, updateMessage = null) }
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
        // Refuses while signed in, while another request is loading, or while an account request
        // is running, so two sign-ins cannot overlap.
        if (_state.value.authenticated || _state.value.loading || accountJob?.isActive == true) return
        // Drops any invitation in progress and raises its revision, so a pending preview cannot
        // overwrite the sign-in.
        cancelInvitation()
        _state.update { it.copy(loading = true, message = null, errorMessage = null) }
        accountJob = viewModelScope.launch {
            try {
                // getOrThrow turns a failed result into an exception for the catch below, which
                // shows one generic message.
                val session = api.login(email = email, password = password).getOrThrow()
                completeAuthentication(session)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                _state.update { it.copy(loading = false, errorMessage = "Sign in failed. Check your details and connection, then try again.") }
            }
        }
    }

    /**
     * Shared by sign-in and invitation acceptance. It replaces the whole state with a fresh
     * signed-in one that keeps only the offered update, so nothing from a previous account or the
     * sign-in form survives. It then activates the user's cache and loads the language paths.
     */
    private suspend fun completeAuthentication(session: NativeSession) {
        invitationToken = null
        // The compare-and-set loop retries until no concurrent update slipped in between the read
        // and the write.
        while (true) {
            val current = _state.value
            if (_state.compareAndSet(current, AppState(
                    authenticated = true, loading = true, user = session.user, learningPath = session.learningPath,
                    availableUpdate = current.availableUpdate
                )
            )) break
        }
        guidedStudyCache.activateUser(session.user.id)
        // If the paths cannot be loaded, the account stays signed in with loading cleared and a
        // retry message; cancellation is rethrown.
        val paths = try { api.paths() }
        catch (cause: Throwable) { if (cause is CancellationException) throw cause; while (true) { val current = _state.value
            val updated = current.copy(loading = false, errorMessage = "Your account is ready. Retry to load the language paths.")
            if (_state.compareAndSet(current, updated)) break
        }
            return }
        while (true) { val current = _state.value; if (_state.compareAndSet(current, current.copy(loading = false, availablePaths = paths))) break }
        // A user who already has a path gets the full refresh. Without a path, the state keeps
        // only the user and the path list.
        if (session.learningPath != null) refresh()
    }
    /**
     * Opens an empty invitation form only when signed out and no account request is running. The
     * form takes a new revision, so results of earlier previews are ignored.
     */
    fun openInvitation() {
        if (!_state.value.authenticated && !_state.value.loading && accountJob?.isActive != true) {
            invitationToken = null
            while (true) {
                val value = _state.value
                if (_state.compareAndSet(value, value.copy(invitation = InvitationState(revision = ++invitationRevision), errorMessage = null))) break
            }
        }
    }
    /**
     * Handles an invitation link that arrives from outside. A signed-in user or a stored token
     * gets an error instead. An account request that is running outside the preview stage also
     * blocks, but a running preview is replaced.
     */
    fun receiveInvitationLink(link: String) {
        if (_state.value.authenticated || api.hasToken) {
            while (true) { val current = _state.value
                val updated = current.copy(errorMessage = "You are already signed in. Sign out in Settings before opening an invitation for another account.")
                if (_state.compareAndSet(current, updated)) break
            }
            return
        }
        if (accountJob?.isActive == true && _state.value.invitation?.stage != InvitationStage.PREVIEW) {
            while (true) { val current = _state.value
                val updated = current.copy(errorMessage = "Finish the current account request before opening another invitation.")
                if (_state.compareAndSet(current, updated)) break
            }
            return
        }
        // A null token means the link was rejected. The invitation then shows an error under a new
        // revision, after any running flow is cancelled.
        val token = InvitationLinks.parseLink(link, BuildConfig.API_BASE_URL)
        if (token == null) {
            cancelInvitation()
            while (true) { val current = _state.value
                val updated = current.copy(invitation = InvitationState(error = "This invitation link is not valid for TMTL.", revision = ++invitationRevision))
                if (_state.compareAndSet(current, updated)) break
            }
        } else previewInvitation(token)
    }
    /**
     * Starts a preview for pasted input. A busy accept cannot be interrupted. Any other account
     * request is cancelled, and the token and a new revision are stored before the request starts.
     */
    fun previewInvitation(input: String) {
        if (_state.value.authenticated || api.hasToken) return
        val current = _state.value.invitation
        if (current?.stage == InvitationStage.ACCEPT && current?.busy == true) return
        val token = InvitationLinks.parse(input, BuildConfig.API_BASE_URL)
        accountJob?.cancel()
        invitationToken = token
        val revision = ++invitationRevision
        // Unparsable input shows an error under the new revision and leaves the token null, so
        // acceptInvitation stays blocked.
        if (token == null) {
            while (true) { val current = _state.value
                val updated = current.copy(invitation = InvitationState(error = "Paste a valid TMTL invitation link or 64-character code.", revision = revision))
                if (_state.compareAndSet(current, updated)) break
            }
            return
        }
        // The preview stage is shown as busy until the request returns.
        while (true) { val current = _state.value
            val updated = current.copy(invitation = InvitationState(stage = InvitationStage.PREVIEW, revision = revision, busy = true))
            if (_state.compareAndSet(current, updated)) break
        }
        accountJob = viewModelScope.launch {
            // Results of superseded invitation requests are ignored.
            try {
                val invitation: InvitationPreview = api.invitation(token)
                // On success the form moves to the accept stage and carries the preview.
                if (revision == invitationRevision) while (true) { val value = _state.value
                    val updated = value.copy(invitation = InvitationState(stage = InvitationStage.ACCEPT, preview = invitation, revision = revision))
                    if (_state.compareAndSet(value, updated)) break
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed preview also forgets the token, so the stale invitation cannot be
                // accepted.
                if (revision == invitationRevision) {
                    invitationToken = null
                    while (true) { val value = _state.value
                        val updated = value.copy(invitation = InvitationState(error = "The invitation is unavailable. Check the link and connection, or request a new invitation.", revision = revision))
                        if (_state.compareAndSet(value, updated)) break
                    }
                }
            }
        }
    }
    /**
     * Refused while an accept request is busy. Otherwise it cancels the account request, forgets
     * the token and raises the revision so any late preview result is dropped. It then clears the
     * invitation and the error.
     */
    fun cancelInvitation() {
        val current = _state.value.invitation
        if (current?.stage == InvitationStage.ACCEPT && current?.busy == true) return
        accountJob?.cancel()
        invitationToken = null
        invitationRevision += 1
        while (true) { val value = _state.value
            val updated = value.copy(invitation = null, errorMessage = null)
            if (_state.compareAndSet(value, updated)) break
        }
    }

    /**
     * Creates the account from the previewed invitation. It needs a token, the accept stage, no
     * busy flag and no running account request.
     */
    fun acceptInvitation(name: String, password: String, confirmation: String) {
        val invitation = _state.value.invitation ?: return
        val token = invitationToken ?: return
        if (_state.value.authenticated || invitation.stage != InvitationStage.ACCEPT || invitation.busy) return
        if (accountJob?.isActive == true) return
        // Input that fails the local checks is ignored. The name must not be blank after trimming,
        // the password must have at least 8 characters, and it must match the confirmation.
        if (name.trim().isEmpty() || password.length < 8 || password != confirmation) return
        // Marking the form busy also blocks cancelInvitation and previewInvitation until the
        // request ends.
        _state.update { it.copy(invitation = invitation.copy(busy = true, error = null)) }
        accountJob = viewModelScope.launch {
            try {
                // The trimmed name is sent, and a success goes through the same completion as
                // sign-in.
                val session = api.acceptInvitation(token, name.trim(), password, confirmation)
                completeAuthentication(session)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure returns the form to the accept stage, no longer busy, with one message
                // that covers the likely causes and a raised revision.
                _state.update {
                    invitationRevision += 1
                    it.copy(
                        invitation = invitation.copy(
                            busy = false,
                            error = "Could not confirm account creation. Check your name and password, then retry. If already accepted, cancel and sign in with your invited email. For an expired invitation, request a new one.",
                            revision = invitationRevision,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Ignored while loading. After the logout call the account is cleared locally, which also
     * cancels the other running coroutines of this view model.
     */
    fun logout() {
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            api.logout()
            clearAccount()
        }
    }

    /**
     * Resets everything tied to the account and can leave a message for the signed-out state.
     */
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
        // The user id is read before the state is replaced below, which is why this user's cache
        // is cleared first.
        _state.value.user?.let { guidedStudyCache.clearUser(it.id) }
        guidedStudyCache.clearActiveUser()
        seenCardsByScope.clear()
        adminWorkspaceCache.clear()
        invitationToken = null
        invitationRevision += 1
        // A fresh AppState drops every field of the old account; only the offered update and the
        // message carry over.
        _state.value = AppState(message = message, availableUpdate = _state.value.availableUpdate)
    }

    /**
     * On success the session is cleared with a message, so the user must sign in again. A failure
     * keeps the session and shows the error.
     */
    fun changePassword(currentPassword: String, password: String, confirmation: String) {
        if (_state.value.loading) return
        runRequest {
            api.changePassword(currentPassword, password, confirmation)
            clearAccount("Password changed. Sign in again with your new password.")
        }
    }

    /**
     * The flag is shown locally first. On success, the user returned by the server replaces it.
     */
    fun setShowCantoneseCharacters(show: Boolean) {
        val user = _state.value.user ?: return
        _state.update { it.copy(user = user.copy(showCantoneseCharacters = show)) }
        runRequest {
            val updated = api.updateSettings(show)
            _state.update { it.copy(user = updated, message = "Display settings saved.") }
        }
    }

    /**
     * Only for users who may switch modes. The new mode is stored, the view moves to that mode's
     * home tab, and its content is loaded. Entering admin mode clears the workspace cache, so the
     * list is fetched fresh.
     */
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
                currentCard = null,
                selectedTab = if (enableAdmin) NavTab.RECORDINGS else NavTab.STUDY,
                adminMode = enableAdmin,
                message = if (enableAdmin) "Admin workspace active." else "User workspace active.",
                adminTab = if (enableAdmin) "requested" else it.adminTab,
                errorMessage = null,
            )
        }
        if (enableAdmin) {
            loadAdminWorkspace()
        } else {
            loadStudyCard()
        }
        // The load above clears the message as it starts, so the workspace notice is set again.
        _state.update { it.copy(message = if (enableAdmin) "Admin workspace active." else "User workspace active.") }
    }

    /**
     * Reloads the account, paths, chapters, guided summaries, cards and counts, then warms the
     * guided cache. It runs through runRequest, so a failing required call leaves the previous
     * state in place with an error.
     */
    fun refresh() = runRequest {
        adminWorkspaceCache.clear()
        val current = _state.value
        val (user, path) = api.me()
        val paths = api.paths()
        // Without a chosen learning path only the user and the available paths are stored.
        if (path == null) { _state.update { it.copy(authenticated = true, user = user, learningPath = null, availablePaths = paths) }; return@runRequest }
        val chapters = api.chapters()
        val isAdmin = user.isAdmin
        // Guided summaries are optional; a failure keeps the summaries already held.
        val guidedResult = runCatching { api.guidedChapterSummaries(isAdmin) }
        val guidedChapterSummaries = guidedResult.getOrElse { current.guidedChapterSummaries }
        // Cards are fetched only when the list was already loaded or the cards tab is open. An
        // empty list on another tab stays empty until it is needed.
        val cards = if (current.cards.isEmpty() && current.selectedTab != NavTab.CARDS) current.cards else api.cards()
        val adminMode = adminModeFor(user)
        // A chapter scope is not resumed: null and CHAPTER both become REPETITION, while STARRED
        // is kept.
        val studyScope = (current.studyScope ?: StudyScope.REPETITION).let { if (it == StudyScope.CHAPTER) StudyScope.REPETITION else it }
        val card = if (adminMode) null else nextFor(studyScope, current.selectedChapter.takeIf { studyScope == StudyScope.CHAPTER })
        // Admin mode gets no study card and zero counts.
        val studyCounts = if (adminMode) StudyCounts() else api.studyCounts()
        _state.update {
            it.copy(
                authenticated = true,
                user = user,
                learningPath = path,
                availablePaths = paths,
                chapters = chapters,
                chapterBrowserId = null,
                guidedChapterSummaries = guidedChapterSummaries,
                studyScope = studyScope,
                currentCard = card,
                cards = cards,
                repetitionDueCount = studyCounts.due,
                selectedTab = when { adminMode -> NavTab.RECORDINGS; it.selectedTab == NavTab.RECORDINGS -> NavTab.STUDY; else -> it.selectedTab },
                adminMode = adminMode,
                starredCount = studyCounts.starred,
                connectReadyCount = studyCounts.connectReady,
                message = null,
                adminTab = if (adminMode) "requested" else it.adminTab,
            )
        }
        // Cache activation, statistics and warm-up run after the state update, so they use the
        // reloaded user and summaries.
        guidedStudyCache.activateUser(user.id)
        refreshGuidedCacheStats(user.id)
        warmGuidedChapterEntrypoints(user.id, guidedChapterSummaries, user.isAdmin)
        if (adminMode) loadAdminWorkspace()
    }

    /**
     * Admin-only tabs are refused outside admin mode. The requested tab is then mapped through
     * bottomNavDestination.
     */
    fun selectTab(tab: NavTab) {
        val adminTab = tab == NavTab.RECORDINGS || tab == NavTab.FEEDBACK
        if (adminTab && !_state.value.adminMode) return
        val current = _state.value
        val effectiveTab = current.bottomNavDestination(tab)
        // With a guided player open, choosing chapters shows the player again instead of the
        // chapter list.
        if (current.chapterPlayer != null && effectiveTab == NavTab.CHAPTERS) {
            _state.update {
                it.copy(
                    selectedTab = NavTab.CHAPTERS,
                    chapterBrowserId = null,
                    chapterPlayerVisible = true,
                    detailCard = null,
                    detailStats = null,
                    chapterModes = null,
                    message = null,
                )
            }
            if (_state.value.chapters.isEmpty()) loadChapters()
            return
        }
        // When hasActiveChapterStudy reports a study on the chapters tab, returnToChapterStudy
        // brings it back instead.
        if (current.hasActiveChapterStudy() && effectiveTab == NavTab.CHAPTERS) { returnToChapterStudy(); return }
        // Tapping the chapters tab again while browsing goes back to the chapter list.
        val keepingChapterBrowser = tab == NavTab.CHAPTERS && current.selectedTab == NavTab.CHAPTERS &&
            (current.chapterBrowserId != null || current.chapterModes != null)
        // Selecting the tab already shown does nothing, unless a card detail is open or the
        // chapter browser has to go back to its list.
        if (effectiveTab == current.selectedTab && current.detailCard == null && !keepingChapterBrowser) return
        _state.update {
            it.copy(
                selectedTab = effectiveTab,
                chapterBrowserId = null,
                detailCard = null,
                detailStats = null,
                chapterModes = null,
                message = null,
            )
        }
        // The chapters, study and cards tabs load data only when they have none yet; the two admin
        // tabs reload each time.
        when (effectiveTab) {
            NavTab.CHAPTERS -> if (_state.value.chapters.isEmpty()) loadChapters()
            NavTab.STUDY -> if (current.connectCards == null && current.currentCard == null) loadStudyCard()
            NavTab.CARDS -> if (_state.value.cards.isEmpty()) loadCards()
            NavTab.RECORDINGS -> loadAdminWorkspace()
            NavTab.FEEDBACK -> loadAdminFeedback()
            NavTab.GUIDE, NavTab.SETTINGS -> Unit
        }
    }

    /**
     * Only the four known filters are accepted, and the list is reloaded for the new filter.
     */
    fun selectAdminFeedbackStatus(status: String) { if (status !in setOf("new", "processing", "implemented", "denied")) return; _state.update { it.copy(adminFeedbackStatus = status) }; loadAdminFeedback() }
    fun updateAdminFeedbackStatus(id: Long, status: String) {
        // Feedback can be moved to only three statuses. After the change, the list for the current
        // filter is fetched again.
        if (status !in setOf("processing", "implemented", "denied")) return
        runRequest { api.updateAdminFeedback(id, status); val workspace = api.adminFeedback(_state.value.adminFeedbackStatus); _state.update { it.copy(adminFeedbackStatus = workspace.status, adminFeedbackCounts = workspace.counts, adminFeedback = workspace.feedback, message = "Feedback marked $status.") } }
    }

    /**
     * Ignored while loading. A failure to load guided summaries keeps the current ones.
     */
    fun refreshChapters() {
        if (_state.value.loading) return
        runRequest {
            val chapters = api.chapters()
            val guidedSummaries = runCatching {
                api.guidedChapterSummaries(preview = _state.value.user?.isAdmin == true)
            }.getOrDefault(_state.value.guidedChapterSummaries)
            _state.update { it.copy(chapters = chapters, guidedChapterSummaries = guidedSummaries, errorMessage = null) }
        }
    }

    /**
     * Choosing the chapter scope clears the card and the chapter and loads nothing, because
     * nextFor returns no card without a chapter. Other scopes load a card at once.
     */
    fun selectStudyScope(scope: StudyScope) {
        if (scope == StudyScope.CHAPTER) {
            _state.update {
                it.copy(
                    selectedTab = NavTab.STUDY,
                    studyScope = StudyScope.CHAPTER,
                    currentCard = null,
                    selectedChapter = null,
                    revealed = false,
                    errorMessage = null,
                )
            }
        } else {
            _state.update {
                it.copy(
                    selectedTab = NavTab.STUDY,
                    studyScope = scope,
                    revealed = false,
                    errorMessage = null,
                )
            }
            loadStudyCard()
        }
    }

    /**
     * Switches to studying one chapter and loads its first card.
     */
    fun studyChapter(chapter: Chapter) {
        _state.update {
            it.copy(
                selectedTab = NavTab.STUDY,
                studyScope = StudyScope.CHAPTER,
                selectedChapter = chapter,
                chapterModes = null,
                revealed = false,
                errorMessage = null,
            )
        }
        loadStudyCard()
    }

    /**
     * Opens the guided player for a chapter and prefers the slug from its guided summary.
     */
    fun openGuidedChapter(chapter: Chapter) {
        val state = _state.value
        val summary = state.guidedChapterSummaries.forChapter(chapter, state.chapters)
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

    /**
     * Shows cached content for a guided chapter at once when it is available, then loads the
     * session from the server through GuidedChapterOpener.
     */
    private fun openGuidedChapterBySlug(slug: String, summary: GuidedChapterSummary?) {
        val userId = _state.value.user?.id
        // The key has the same user:slug form that resetGuidedChapter stores, so a chapter that is
        // being reset cannot be opened.
        if (guidedResets.contains("$userId:$slug")) {
            _state.update { it.copy(errorMessage = "This guided chapter is resetting. Try again shortly.") }
            return
        }
        // Earlier open, prefetch and warm-up work is cancelled, so it cannot overwrite this
        // chapter.
        guidedOpenJob?.cancel()
        guidedPrefetchJob?.cancel()
        guidedWarmupJob?.cancel()
        // No ticket is taken when signed out, and the cache lookups below are skipped too.
        val ticket = userId?.let { guidedProgressGuard.ticket(it, slug) }
        // Without a user the key uses 0, for example "0:intro".
        val key = "${userId ?: 0L}:$slug"
        // Marks this chapter as current for the coordinator, so prefetches for other chapters find
        // themselves stale.
        guidedRequestCoordinator.open(key)
        // A next-step descriptor from an earlier session is dropped; the cached payload below may
        // set it again.
        guidedNextSteps.remove(slug)
        val existingPlayer = _state.value.chapterPlayer
        // The same chapter with content already in the player is only brought forward, without a
        // reload.
        if (existingPlayer?.slug == slug && existingPlayer.chapter != null) {
            _state.update {
                it.copy(
                    selectedTab = NavTab.CHAPTERS,
                    chapterPlayerVisible = true,
                    chapterModes = null,
                    errorMessage = null,
                )
            }
            return
        }
        // Legacy preview chapters skip the on-device cache and the progress store entirely.
        val useLegacy = summary?.requiresLegacyPreview(_state.value.user?.isAdmin == true) ?: false
        val cachedEnvelope = if (useLegacy || userId == null) null else guidedStudyCache.load(userId, "step", currentStepIdentity(slug))
        val cachedLoad = cachedEnvelope?.let { record -> runCatching { api.parseGuidedV2Payload(record.payload, slug) }.getOrNull() }
        // A cached chapter is used only if its version matches the summary's version, or when
        // there is no summary.
        val rawCachedChapter = cachedLoad?.chapter?.takeIf { chapter -> summary?.version?.let { chapter.version == it } ?: true }
        cachedLoad?.nextStep?.let { nextStep -> guidedNextSteps[slug] = nextStep }
        val cachedProgress = if (useLegacy || userId == null) null else rawCachedChapter?.let { chapter -> chapterProgressStore.load(userId, slug, chapter.version) }
        // Server progress from the cached chapter, or from the summary, is merged with the locally
        // stored progress for that version.
        val mergedCachedProgress = rawCachedChapter?.let { chapter ->
            mergeGuidedProgress(chapter.version, chapter.generation, chapter.progress ?: summary?.progress, cachedProgress)
        }
        // The player shows cached content at once and marks it as loading when nothing was
        // cached. The remote load below then replaces it.
        _state.update {
            it.copy(
                selectedTab = NavTab.CHAPTERS,
                chapterPlayer = ChapterPlayerState(
                    slug = slug,
                    summary = summary,
                    chapter = rawCachedChapter,
                    progress = mergedCachedProgress,
                    route = mergedCachedProgress.playerRoute(),
                    started = mergedCachedProgress?.isStarted() == true,
                    loading = rawCachedChapter == null,
                ),
                chapterPlayerVisible = true,
                loading = true,
                chapterModes = null,
                errorMessage = null,
            )
        }
        // Runs the remote load with everything gathered above. The job handle lets a newer open or
        // a reset cancel it.
        guidedOpenJob = viewModelScope.launch {
            GuidedChapterOpener(cachedEnvelope, this@TmtlViewModel, slug, useLegacy, ticket, rawCachedChapter, userId, summary).run()
            guidedOpenJob = null
            // The opener applies the session to the player, or marks the load as failed. Either way
            // the loading flag set above is cleared; a job cancelled by a newer open ends earlier.
            _state.update { it.copy(loading = false) }
        }
    }

    /**
     * Starts the open guided chapter at its first incomplete activity. It is ignored without a
     * chapter, while syncing, or without a signed-in user; when offline it only shows a message.
     */
    fun startGuidedChapter() {
        val appState = _state.value
        val player = appState.chapterPlayer ?: return
        val chapter = player.chapter ?: return
        if (player.syncing) return
        if (appState.offline || player.offline) {
            _state.update { it.copy(message = OFFLINE_MESSAGE) }
            return
        }
        val isAdmin = appState.user?.isAdmin == true
        // A player with no progress yet starts from empty progress for the chapter's version and
        // generation.
        val initialProgress = player.progress ?: GuidedChapterProgress(
            chapterVersion = chapter.version,
            generation = chapter.generation,
        )
        val ticket = appState.user?.id?.let { guidedProgressGuard.ticket(it, player.slug) } ?: return
        val activity = chapter.firstIncompleteActivity(initialProgress)
        // If every activity is already done, the status is "completed" with no current activity.
        // Otherwise it is "in_progress" at that activity, with the cursor reset to 0.
        val progress = initialProgress.copy(
            status = if (activity == null) "completed" else "in_progress",
            currentSectionId = activity?.sectionId,
            currentActivityId = activity?.id,
            activityCursor = 0,
        )
        // Progress is stored locally and shown before the server call, so the step appears at
        // once.
        persistGuidedProgress(player.slug, progress, player.summary?.requiresLegacyPreview(isAdmin) == true)
        _state.update {
            it.copy(
                chapterPlayer = player.copy(
                    progress = progress,
                    route = ChapterPlayerRoute.ACTIVITY,
                    started = activity != null,
                    error = null,
                ),
                selectedTab = NavTab.CHAPTERS,
                message = null,
            )
        }
        // The server call is queued behind this chapter's earlier mutations.
        launchGuidedMutation(player.slug) {
            val result = runCatching {
                api.startGuidedChapter(player.slug, chapter.version, chapter.generation, isAdmin)
            }
            if (result.isSuccess) {
                val serverProgress = result.getOrNull()
                // Server progress is merged in only if the ticket is still current and the guard
                // accepts the returned generation. It goes only into a player that still shows
                // this slug.
                if (canApplyGuided(ticket, chapter.version, serverProgress?.generation ?: chapter.generation) && serverProgress != null) {
                    _state.update {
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
            // A failure reloads the whole session through reconcileGuidedMutation, unless the
            // ticket has gone stale.
            result.exceptionOrNull()?.let {
                if (canApplyGuided(ticket)) reconcileGuidedMutation(ticket, chapter.version, player.summary?.requiresLegacyPreview(isAdmin) == true, it)
            }
        }
    }

    /**
     * Marks an activity done, the current one by default, and moves to the next. The guards match
     * startGuidedChapter, and an activity that is already completed is ignored.
     */
    fun completeGuidedActivity(activityId: String? = null) {
        val appState = _state.value
        val player = appState.chapterPlayer ?: return
        val chapter = player.chapter ?: return
        if (player.syncing) return
        if (appState.offline || player.offline) {
            _state.update { it.copy(message = OFFLINE_MESSAGE) }
            return
        }
        val initialProgress = player.progress ?: return
        val isAdmin = appState.user?.isAdmin == true
        val previewOnly = player.summary?.requiresLegacyPreview(isAdmin) == true
        val blockingAdvanceAllowed = !previewOnly
        val ticket = appState.user?.id?.let { guidedProgressGuard.ticket(it, player.slug) } ?: return
        val activity = chapter.activity(activityId ?: initialProgress.currentActivityId) ?: return
        if (activity.id in initialProgress.completedActivityIds) return
        val completed = initialProgress.completedActivityIds + activity.id
        val next = chapter.nextActivity(activity.id, completed)
        // When the chapter's local activities run out, a next-step descriptor from the server
        // keeps the chapter in progress, and its key becomes the current activity. For example,
        // completing the last local activity with descriptor key "quiz" gives in_progress at
        // "quiz"; with no descriptor it gives completed.
        val descriptor = guidedNextSteps[player.slug]
        // The cursor and checkpoints start over for the new activity.
        val progress = initialProgress.copy(
            status = if (next == null && descriptor == null) "completed" else "in_progress",
            currentSectionId = next?.sectionId,
            currentActivityId = next?.id ?: descriptor?.key,
            completedActivityIds = completed,
            activityCursor = 0,
            checkpoint = emptyMap(),
        )
        persistGuidedProgress(player.slug, progress, previewOnly)
        // The summary list gets the new progress too. The player is marked syncing and offline, so
        // the guided actions that check these flags refuse, until reconcileGuidedMutation sets
        // both from the reloaded session.
        _state.update {
            val current = it.chapterPlayer?.takeIf { value -> value.slug == player.slug } ?: return@update it
            it.copy(
                guidedChapterSummaries = it.guidedChapterSummaries.map { summary ->
                    if (summary.slug == player.slug) summary.copy(progress = progress) else summary
                },
                chapterPlayer = current.copy(
                    progress = progress,
                    syncing = true,
                    offline = true,
                    error = null,
                ),
            )
        }
        // Success and failure both reload the session, so the server's view replaces the
        // optimistic progress either way.
        launchGuidedMutation(player.slug) {
            val result = runCatching { api.updateGuidedChapterProgress(player.slug, activity.id, progress, isAdmin) }
            if (result.isSuccess) {
                reconcileGuidedMutation(ticket, chapter.version, !blockingAdvanceAllowed)
            } else {
                reconcileGuidedMutation(ticket, chapter.version, !blockingAdvanceAllowed, result.exceptionOrNull()!!)
            }
        }
    }

    /**
     * Cancels a pending fetch and removes the schedule from the player.
     */
    fun closeGuidedReviewSchedule() {
        guidedReviewScheduleJob?.cancel()
        _state.update { current ->
            current.copy(
                chapterPlayer = current.chapterPlayer?.copy(reviewSchedule = null),
            )
        }
    }

    /**
     * Fetches the review schedule for the open chapter. A loading schedule tagged with a new
     * request id is shown first.
     */
    fun openGuidedReviewSchedule() {
        val current = _state.value
        val player = current.chapterPlayer ?: return
        val chapter = player.chapter ?: return
        val userId = current.user?.id ?: return
        val ticket = guidedProgressGuard.ticket(userId, player.slug) ?: return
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
            runCatching {
                val preview = player.summary?.requiresLegacyPreview(current.user?.isAdmin == true) == true
                api.guidedReviewSchedule(
                    slug = player.slug,
                    chapterVersion = chapter.version,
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
                                    loading = false,
                                    reviews = schedule,
                                ),
                            ),
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // A failure under a stale ticket is dropped. Otherwise the schedule that still
                    // matches this request shows an error.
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
                                    loading = false,
                                    error = "The schedule could not be refreshed. " +
                                        "Check your connection and try again.",
                                ),
                            ),
                        )
                    }
                }
        }
    }

    /**
     * Sends an answer for a guided activity. onSaved and onFailure let the caller react; without
     * onFailure, the error goes to the shared error message.
     */
    fun submitGuidedAttempt(
        payload: GuidedAttemptPayload,
        onSaved: (() -> Unit)? = null,
        onFailure: ((String) -> Unit)? = null
    ) {
        val before = _state.value
        val snapshot = before.chapterPlayer ?: return
        if (snapshot.syncing) {
            onFailure?.invoke("Wait for this step to finish loading.")
            return
        }

        val slug = snapshot.slug
        // Admins submit in preview mode.
        val preview = before.user?.isAdmin == true
        if (before.offline || snapshot.offline) {
            _state.update { current ->
                current.copy(message = "Offline review — changes are unavailable until reconnected.")
            }
            onFailure?.invoke("Offline review — changes are unavailable until reconnected.")
            return
        }
        val userId = before.user?.id ?: return
        val ticket = guidedProgressGuard.ticket(userId, snapshot.slug)
            ?: return

        // The version and expected generation are filled in from the player when the payload lacks
        // them. The generation comes from the progress first, then from the chapter.
        val versionedPayload = payload.copy(
            chapterVersion = payload.chapterVersion ?: snapshot.chapter?.version,
            expectedGeneration = payload.expectedGeneration
                ?: snapshot.progress?.generation
                ?: snapshot.chapter?.generation
        )
        // Queued behind this chapter's earlier mutations under the same slug key.
        launchGuidedMutation(snapshot.slug) {
            runCatching { api.submitGuidedChapterAttempt(slug, versionedPayload, preview) }
                .onSuccess {
                    val playerNow = _state.value.chapterPlayer
                    val canApply = canApplyGuided(
                        ticket,
                        versionedPayload.chapterVersion,
                        versionedPayload.expectedGeneration
                    )
                    // Only report success while the player still shows the submitted activity.
                    if (
                        canApply &&
                        playerNow?.slug == slug &&
                        playerNow.progress?.currentActivityId == payload.activityId &&
                        playerNow.progress?.activityCursor == payload.activityCursor
                    ) onSaved?.invoke()
                }
                .onFailure { thrown ->
                    if (thrown is CancellationException) throw thrown
                    if (!canApplyGuided(ticket)) return@onFailure
                    // A progress conflict reloads the session with the server's state. This is
                    // skipped when the payload has no chapter version.
                    if (thrown is GuidedProgressConflictException) {
                        versionedPayload.chapterVersion?.let {
                            reconcileGuidedMutation(
                                ticket,
                                it,
                                snapshot.summary.let { summary ->
                                    summary != null && summary.requiresLegacyPreview(preview)
                                },
                                thrown
                            )
                        }
                    } else {
                        // Network failures get a reconnect hint; other errors use their own
                        // message or a default.
                        val message = when (thrown) {
                            is IOException ->
                                "Connection unavailable. Reconnect and retry this review."
                            else -> thrown.message ?: "The attempt could not be saved."
                        }
                        if (onFailure != null) {
                            onFailure(message)
                        } else {
                            _state.update { it.copy(errorMessage = message) }
                        }
                    }
                }
        }
    }

    /**
     * Moves the cursor without storing a checkpoint.
     */
    fun updateGuidedActivityCursor(cursor: Int) {
        updateGuidedActivityCursor(cursor, null)
    }

    /**
     * Records a scroll position per activity in the player only. Negative positions are stored as
     * 0, and nothing is persisted or sent.
     */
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

    /**
     * Moves the guided activity cursor and, when [checkpoint] is given, stores it for the
     * current activity. The new progress is persisted, shown at once and then sent to the server.
     */
    fun updateGuidedActivityCursor(cursor: Int, checkpoint: Map<String, String>?) {
        val s = _state.value
        val player = s.chapterPlayer ?: return
        if (player.syncing) return
        val chapter = player.chapter ?: return
        val previousProgress = player.progress ?: return
        val userId = s.user?.id ?: return
        val ticket = guidedProgressGuard.ticket(userId, player.slug) ?: return
        if (s.offline || player.offline) {
            _state.update {
                it.copy(message = "Offline review \u2014 changes are unavailable until reconnected.")
            }
            return
        }
        val isAdmin = s.user?.isAdmin == true
        // The cursor belongs to the current activity; without a current activity nothing changes.
        val activity = chapter.activity(previousProgress.currentActivityId) ?: return
        // Negative cursors clamp to 0; for example, -3 becomes 0.
        val index = cursor.coerceAtLeast(0)
        // A new checkpoint replaces the one stored for this activity and keeps those of other
        // activities.
        val progress = previousProgress.copy(
            activityCursor = index,
            checkpoint = checkpoint?.let { previousProgress.checkpoint + (activity.id to it) }
                ?: previousProgress.checkpoint,
        )
        // Legacy preview progress is persisted as preview-only.
        val legacyPreview = player.summary?.requiresLegacyPreview(isAdmin) == true
        persistGuidedProgress(player.slug, progress, previewOnly = legacyPreview)
        _state.update { current ->
            val currentPlayer = current.chapterPlayer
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
            // A failed update reloads the session instead of keeping the optimistic cursor.
            envelope.onFailure { error ->
                reconcileGuidedMutation(
                    ticket,
                    chapter.version,
                    legacyPreview = legacyPreview,
                    error = error,
                )
            }
        }
    }

    /** Close the guided chapter player, carrying its progress over to the chapter summaries. */
    fun closeGuidedChapter() {
        // Queued mutations are not cancelled. When they finish they still update this chapter's
        // summary, and they update the player only if it shows the slug again.
        _state.update { state ->
            val player = state.chapterPlayer
            state.copy(
                chapterPlayer = null,
                selectedChapter = null,
                chapterPlayerVisible = false,
                selectedTab = NavTab.CHAPTERS,
                message = null,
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
        if (_state.value.chapterPlayer == null) return
        _state.update {
            it.copy(
                selectedChapter = null,
                selectedTab = NavTab.CHAPTERS,
                chapterPlayerVisible = true,
                message = null,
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
        val legacyPreview = player.summary?.requiresLegacyPreview(isAdmin) == true
        if (s.offline || player.offline) {
            _state.update {
                it.copy(message = "Offline review \u2014 changes are unavailable until reconnected.")
            }
            return
        }
        if (player.syncing) return
        val resetKey = "$userId:${player.slug}"
        // A second tap while the key is held returns here.
        if (!guidedResets.add(resetKey)) return
        // Invalidate older progress tickets for this chapter before the reset request.
        val priorJobs = guidedMutationJobs[player.slug].orEmpty().toList()
        guidedProgressGuard.invalidate(userId, player.slug)
        // The fresh ticket is the only current one, so results of requests made under older
        // tickets fail canApplyGuided.
        val ticket = guidedProgressGuard.ticket(userId, player.slug)
        // Stop outstanding guided open, prefetch and warm-up jobs.
        guidedOpenJob?.cancel()
        guidedPrefetchJob?.cancel()
        guidedWarmupJob?.cancel()
        guidedRequestCoordinator.cancel()
        // The player drops its content and is marked reset-pending and syncing. The guided
        // progress actions check the syncing flag before running.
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
            // GuidedChapterReset receives the captured jobs, the new ticket and the key held in
            // guidedResets.
            GuidedChapterReset(priorJobs, this@TmtlViewModel, ticket, resetKey, player, chapter, preview = isAdmin, legacyPreview = legacyPreview).run()
            // Whether the reset was applied, failed or superseded, the busy flags still set are
            // cleared here.
            _state.update { current ->
                val currentPlayer = current.chapterPlayer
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
        }
    }

    /**
     * An admin-only step back in the guided chapter. When offline it shows the message; while
     * syncing it returns silently.
     */
    fun previousGuidedActivity() {
        val current = _state.value
        val player = current.chapterPlayer ?: return
        val chapter = player.chapter ?: return
        val progress = player.progress ?: return
        val user = current.user ?: return
        if (!user.isAdmin) return
        if (current.offline || player.offline || player.syncing) {
            if (current.offline || player.offline) {
                _state.update { state ->
                    state.copy(
                        message = "Offline review — changes are unavailable until reconnected.",
                    )
                }
                return
            }
            return
        }
        val steps = chapter.orderedActivities()
        val currentIndex = steps.indexOfFirst { it.id == progress.currentActivityId }
        // With two or more activities, the first activity or an unknown one (index 0 or -1) cannot
        // go back. A chapter with at most one activity still sends the request.
        if (steps.size > 1 && currentIndex <= 0) return
        val slug = player.slug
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
            // Legacy preview is checked as admin, since only admins reach this point.
            val legacyPreview = player.summary?.requiresLegacyPreview(true) == true
            // Either outcome reloads the session, which also clears the syncing flag.
            result.onSuccess { reconcileGuidedMutation(ticket, chapter.version, legacyPreview) }
                .onFailure { error ->
                    reconcileGuidedMutation(ticket, chapter.version, legacyPreview, error)
                }
        }
    }

    /**
     * Stars or unstars a guided item or sentence. The key is looked up first in the chapter's
     * items and then in its sentences to get the resource id; an unknown key is sent as it is.
     */
    fun toggleGuidedStar(resourceId: String, starred: Boolean) {
        if (_state.value.offline || _state.value.chapterPlayer?.offline == true) {
            _state.update {
                it.copy(
                    message = "Offline review — changes are unavailable until reconnected.",
                )
            }
            return
        }
        val guidedPlayer = _state.value.chapterPlayer
        val guidedChapter = guidedPlayer?.chapter
        val guidedResourceId = guidedChapter?.content?.items?.get(resourceId)?.resourceId
            ?: guidedChapter?.content?.sentences?.get(resourceId)?.resourceId
            ?: resourceId
        viewModelScope.launch {
            runCatching {
                // starred is the current value, so the opposite is requested, and the server's
                // answer is what gets stored.
                api.setGuidedStar(guidedResourceId, !starred)
            }.onSuccess { serverStarred ->
                val counts = runCatching { api.studyCounts() }.getOrNull()
                // Counts are refreshed on a best-effort basis; if that call fails, the old counts
                // stay. Items and sentences are matched by their own id against the key that was
                // passed in.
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
                _state.update { it.copy(errorMessage = error.message ?: "The star could not be updated.") }
            }
        }
    }

    /**
     * Shows a chapter in the browser, or the list for null, and closes any guided player.
     */
    fun browseChapter(chapter: Chapter?) {
        val summary = chapter?.let {
            _state.value.guidedChapterSummaries.forChapter(it, _state.value.chapters)
        }
        _state.update { it.copy(chapterBrowserId = chapter?.id, message = null, chapterPlayer = null) }
        if (chapter != null && _state.value.cards.isEmpty()) loadCards()
        if (summary != null) {
            val cached = _state.value.guidedChapterDetails[summary.slug]
            // Fetch the guided chapter only when it is missing or outdated.
            if (cached == null || cached.version != summary.version) {
                // Failures are ignored and leave the held detail unchanged.
                viewModelScope.launch {
                    runCatching {
                        api.guidedChapter(summary.slug, _state.value.user?.isAdmin == true)
                    }.onSuccess { guided ->
                        _state.update {
                            it.copy(guidedChapterDetails = it.guidedChapterDetails + (guided.slug to guided))
                        }
                        // Cards are reloaded after the detail arrives.
                        loadCards()
                    }
                }
            }
        }
    }

    fun toggleChapterStarFilter() {
        _state.update { it.copy(chapterListStarredOnly = !it.chapterListStarredOnly) }
    }

    /**
     * Outside admin mode only. The chapters are fetched again for their new state, and the message
     * follows the returned starState.
     */
    fun starAllChapter(chapter: Chapter) {
        if (_state.value.adminMode) return
        runRequest {
            val result = api.starAllChapter(chapter.id)
            _state.update {
                it.copy(
                    chapters = api.chapters(),
                    message = when (result.starState) {
                        "full" -> "All words in ${chapter.name} are starred."
                        "empty" -> "All words in ${chapter.name} are unstarred."
                        else -> "Chapter ${chapter.name} updated."
                    },
                )
            }
        }
    }

    /**
     * Flips the pin and fetches the chapter list again.
     */
    fun toggleChapterPin(chapter: Chapter) {
        runRequest {
            api.updateChapter(chapter.id, !chapter.isPinned)
            _state.update { it.copy(chapters = api.chapters()) }
        }
    }

    fun selectLearningPath(pathId: Long) {
        val currentState = _state.value
        // Only a path from the offered list is accepted, and not while loading.
        if (currentState.loading || currentState.availablePaths.none { it.id == pathId }) return
        runRequest {
            adminWorkspaceCache.clear()
            api.selectPath(pathId)
            val (user, path) = api.me()
            val chapters = api.chapters()
            // Guided summaries fall back to an empty list on failure.
            val guidedChapters = runCatching { api.guidedChapterSummaries(user.isAdmin) }.getOrDefault(emptyList())
            val isAdmin = adminModeFor(user)
            // Admins start on the recordings tab and get no study card or counts.
            val firstCard = if (isAdmin) null else api.nextCard(repetition = true)
            // The seen sets belong to the old path and are cleared. The first card is then
            // recorded under the repetition scope, so it is not served again straight away.
            seenCardsByScope.clear()
            rememberSeen(StudyScope.REPETITION, null, firstCard)
            val counts = if (isAdmin) StudyCounts() else api.studyCounts()
            // Study, chapter, guided and connect state from the old path is reset, and the path
            // list is emptied.
            _state.update {
                it.copy(
                    user = user,
                    learningPath = path,
                    chapters = chapters,
                    selectedChapter = null,
                    guidedChapterSummaries = guidedChapters,
                    chapterPlayer = null,
                    guidedChapterDetails = emptyMap(),
                    studyScope = StudyScope.REPETITION,
                    currentCard = firstCard,
                    availablePaths = emptyList(),
                    selectedTab = if (isAdmin) NavTab.RECORDINGS else NavTab.STUDY,
                    adminMode = isAdmin,
                    revealed = false,
                    repetitionDueCount = counts.due,
                    starredCount = counts.starred,
                    connectReadyCount = counts.connectReady,
                    message = null,
                    adminTab = if (isAdmin) "requested" else it.adminTab,
                    chapterPractice = null,
                    chapterCurrentCard = null,
                    chapterRevealed = false,
                    connectCards = null,
                    connectMatchedCardIds = emptySet(),
                )
            }
            if (isAdmin) loadAdminWorkspace()
        }
    }

    /**
     * Reveals the chapter practice card when practice is open on the chapters tab, and the main
     * study card otherwise.
     */
    fun reveal() {
        _state.update {
            if (it.selectedTab == NavTab.CHAPTERS && it.chapterPractice != null) {
                it.copy(chapterRevealed = true)
            } else {
                it.copy(revealed = true)
            }
        }
    }

    /**
     * Skips to another card. The chapter practice card counts only on the chapters tab, and the
     * current card's id is passed as skip so it is not returned again.
     */
    fun nextCard() {
        val current = _state.value
        val targetChapter = current.chapterPractice.takeIf { current.selectedTab == NavTab.CHAPTERS }
        val currentCard = if (targetChapter != null) current.chapterCurrentCard else current.currentCard
        if (currentCard == null) return
        runRequest {
            val latest = _state.value
            // The scope and chapter are read again inside the request, which picks up any change
            // made since the tap.
            val scope = targetChapter?.let { StudyScope.CHAPTER } ?: latest.studyScope
            val chapter = targetChapter ?: latest.selectedChapter
            val next = nextFor(scope, chapter, currentCard.id)
            _state.update {
                if (targetChapter != null) {
                    it.copy(chapterCurrentCard = next, chapterRevealed = false, message = null)
                } else {
                    it.copy(currentCard = next, revealed = false, message = null)
                }
            }
        }
    }

    /**
     * Sends a review outcome, then moves to the next card and updates the counts. Chapter practice
     * is used only while the chapters tab is shown.
     */
    fun review(outcome: String) {
        val current = _state.value
        val chapterPractice = if (current.selectedTab == NavTab.CHAPTERS) current.chapterPractice else null
        val card = (if (chapterPractice != null) current.chapterCurrentCard else current.currentCard) ?: return
        runRequest {
            val activeState = _state.value
            val scope = if (chapterPractice != null) StudyScope.CHAPTER else activeState.studyScope
            val chapter = chapterPractice ?: activeState.selectedChapter
            // The chapter id is sent only for the chapter scope, and the starred flag is set only
            // for the starred scope.
            val reviewed = api.review(card.id, outcome, chapter?.id.takeIf { scope == StudyScope.CHAPTER }, scope == StudyScope.STARRED)
            // A card answered "again" may come up again in this scope.
            if (outcome == "again") {
                seenCardsByScope[scopeKey(scope, chapter)]?.remove(card.id)
            }
            // An "again" card was removed from the seen set above, so its id is passed as skip to
            // avoid getting it straight back. Other outcomes send no skip, because the card is
            // already in the seen set.
            val nextCard = nextFor(scope, chapter, card.id.takeIf { outcome == "again" })
            val counts = api.studyCounts()
            _state.update {
                // The reviewed card, when one is returned, replaces its entry in the card list.
                val updatedCards = it.cards.map { item -> reviewed?.takeIf { next -> next.id == item.id } ?: item }
                if (chapterPractice != null) {
                    it.copy(
                        cards = updatedCards,
                        chapterCurrentCard = nextCard,
                        chapterRevealed = false,
                        repetitionDueCount = counts.due,
                        starredCount = counts.starred,
                        connectReadyCount = counts.connectReady,
                        message = null,
                    )
                } else {
                    it.copy(
                        cards = updatedCards,
                        currentCard = nextCard,
                        revealed = false,
                        repetitionDueCount = counts.due,
                        starredCount = counts.starred,
                        connectReadyCount = counts.connectReady,
                        message = null,
                    )
                }
            }
        }
    }

    fun clearRecordingMessage() {
        _state.update { it.copy(recordingMessage = null) }
    }

    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    fun clearErrorMessage() {
        _state.update { it.copy(errorMessage = null) }
    }

    fun selectAdminTab(tab: String) {
        // Unknown tab names fall back to "requested".
        val safeTab = setOf("all", "requested", "complete").firstOrNull { it == tab } ?: "requested"
        _state.update {
            it.copy(
                selectedTab = NavTab.RECORDINGS,
                adminTab = safeTab,
            )
        }
        loadAdminWorkspace()
    }

    fun searchAdmin(query: String) {
        _state.update { it.copy(adminQuery = query) }
        adminSearchJob?.cancel()
        // Wait for typing to settle before reloading the list.
        adminSearchJob = viewModelScope.launch {
            // For example, three keystrokes 100 ms apart cause one load, 220 ms after the last
            // one.
            delay(220)
            loadAdminWorkspace()
        }
    }

    /**
     * Uploads a public recording for a catalog item. On success the cache is cleared and the
     * workspace reloaded.
     */
    fun uploadAdminRecording(item: RecordingCatalogItem, file: File) {
        viewModelScope.launch {
            _state.update { it.copy(recordingMessage = null) }
            runCatching {
                api.uploadAdminRecording(item.id, file)
            }.onSuccess {
                _state.update { state -> state.copy(recordingMessage = "Public audio saved") }
                adminWorkspaceCache.clear()
                loadAdminWorkspace()
            }.onFailure { err ->
                _state.update { it.copy(errorMessage = err.message ?: "Recording upload failed", recordingMessage = null) }
            }
            // The temporary file is deleted after both success and failure.
            file.delete()
        }
    }

    fun sendFeedback(
        message: String,
        kind: String?,
        chapterId: Long?,
        cardId: Long?,
        context: Map<String, Any?>?,
    ) = runRequest {
        // Sends free-form feedback with an optional kind, chapter, card and context map.
        api.sendFeedback(message, kind, chapterId, cardId, context)
        _state.update { it.copy(message = "Feedback saved for later review.") }
    }

    fun requestRecording(card: Card) = runRequest {
        // The returned card replaces every copy held in the state, through withUpdatedCard.
        val updated = api.requestRecording(card.id)
        _state.update { it.withUpdatedCard(updated).copy(message = "Audio requested.") }
    }

    fun saveAdminComment(item: RecordingCatalogItem, kind: String, body: String) = runRequest {
        api.saveAdminComment(item.id, kind, body)
        // The kind is capitalised for the message; for example, "note" gives "Note comment saved."
        _state.update { it.copy(message = "${kind.replaceFirstChar { ch -> ch.uppercase() }} comment saved.") }
        adminWorkspaceCache.clear()
        loadAdminWorkspace()
    }

    /**
     * Clamps to the three detail tabs: -1 becomes 0 and 5 becomes 2.
     */
    fun setDetailTab(index: Int) = _state.update { it.copy(detailTab = index.coerceIn(0, 2)) }

    /**
     * The workspace cache is cleared so that the reload shows the removal.
     */
    fun deleteAdminRecording(recordingId: Long) = runRequest {
        api.deleteAdminRecording(recordingId)
        _state.update { it.copy(message = "Global recording removed") }
        adminWorkspaceCache.clear()
        loadAdminWorkspace()
    }

    /**
     * Starts a connect round: on the study tab without a chapter, or on the chapters tab with a
     * chapter. Each start raises that session's round sequence and empties its matched set.
     */
    fun openConnect(chapter: Chapter? = null) = runRequest {
        val cards = api.connectCards(chapter?.id)
        _state.update { current ->
            if (chapter == null) {
                current.copy(
                    selectedTab = NavTab.STUDY,
                    connectCards = cards,
                    connectMatchedCardIds = emptySet(),
                    connectRoundSequence = current.connectRoundSequence + 1,
                )
            } else {
                // The chapter modes layer is closed so the chapter tab shows the round instead.
                current.copy(
                    selectedTab = NavTab.CHAPTERS,
                    chapterModes = null,
                    connectChapter = chapter,
                    chapterConnectCards = cards,
                    chapterConnectMatchedCardIds = emptySet(),
                    chapterConnectRoundSequence = current.chapterConnectRoundSequence + 1,
                )
            }
        }
    }

    /**
     * Closes the chapter round when it is shown on the chapters tab, and the global round
     * otherwise.
     */
    fun closeConnect() = _state.update { current ->
        if (current.selectedTab == NavTab.CHAPTERS && current.connectChapter != null) {
            current.copy(
                connectChapter = null,
                chapterConnectCards = null,
                chapterConnectMatchedCardIds = emptySet(),
            )
        } else {
            current.copy(
                connectCards = null,
                connectMatchedCardIds = emptySet(),
            )
        }
    }

    // Only cards that belong to the current round can be marked as matched.
    fun markConnectMatched(cardId: Long) = _state.update { current ->
        if (current.selectedTab == NavTab.CHAPTERS && current.connectChapter != null) {
            if (current.chapterConnectCards.orEmpty().any { it.id == cardId }) {
                current.copy(chapterConnectMatchedCardIds = current.chapterConnectMatchedCardIds + cardId)
            } else {
                current
            }
        } else {
            if (current.connectCards.orEmpty().any { it.id == cardId }) {
                current.copy(connectMatchedCardIds = current.connectMatchedCardIds + cardId)
            } else {
                current
            }
        }
    }

    /**
     * Completes the round and fetches the next one. Every card id in the round is reported,
     * matched or not, taken from the state at the moment of the tap.
     */
    fun newConnectRound() {
        val snapshot = _state.value
        val chapterSession = snapshot.selectedTab == NavTab.CHAPTERS &&
            snapshot.connectChapter != null
        val completedIds = if (chapterSession) {
            snapshot.chapterConnectCards.orEmpty()
        } else {
            snapshot.connectCards.orEmpty()
        }.map { it.id }

        runRequest {
            api.completeConnectRound(completedIds)
            val chapterId = if (chapterSession) snapshot.connectChapter?.id else null
            val nextCards = api.connectCards(chapterId)
            // Only the global round refreshes the connect-ready count.
            val counts = if (chapterSession) null else api.studyCounts()
            _state.update { current ->
                if (chapterSession) {
                    current.copy(
                        chapterConnectCards = nextCards,
                        chapterConnectMatchedCardIds = emptySet(),
                        chapterConnectRoundSequence = current.chapterConnectRoundSequence + 1,
                    )
                } else {
                    current.copy(
                        connectCards = nextCards,
                        connectMatchedCardIds = emptySet(),
                        connectRoundSequence = current.connectRoundSequence + 1,
                        connectReadyCount = counts?.connectReady ?: current.connectReadyCount,
                    )
                }
            }
        }
    }

    /**
     * Opens the chapter modes layer and closes card detail, practice, the guided player and
     * chapter connect cards.
     */
    fun openChapterModes(chapter: Chapter) {
        _state.update {
            it.copy(
                detailCard = null,
                detailStats = null,
                detailCommentTarget = null,
                selectedTab = NavTab.CHAPTERS,
                detailReturnTab = null,
                message = null,
                chapterPractice = null,
                chapterCurrentCard = null,
                chapterRevealed = false,
                chapterModes = chapter,
                chapterPlayer = null,
                chapterConnectCards = null,
                chapterConnectMatchedCardIds = emptySet(),
            )
        }
    }

    fun closeChapterModes() {
        _state.update {
            it.copy(
                message = null,
                chapterModes = null,
            )
        }
    }

    /**
     * Starts practising a chapter on the chapters tab, clears the other chapter layers, and loads
     * the chapter's first card.
     */
    fun openChapterPractice(chapter: Chapter) {
        _state.update {
            it.copy(
                detailCard = null,
                detailStats = null,
                detailCommentTarget = null,
                selectedTab = NavTab.CHAPTERS,
                detailReturnTab = null,
                message = null,
                chapterPractice = chapter,
                chapterCurrentCard = null,
                chapterRevealed = false,
                connectChapter = null,
                chapterPlayer = null,
                chapterConnectCards = null,
                chapterConnectMatchedCardIds = emptySet(),
            )
        }
        loadStudyCard(chapter)
    }

    fun closeChapterPractice() {
        _state.update {
            it.copy(
                message = null,
                chapterPractice = null,
                chapterCurrentCard = null,
                chapterRevealed = false,
            )
        }
    }

    /**
     * Brings a running chapter study back to the front by closing the detail and modes layers.
     * Does nothing when there is no such study.
     */
    fun returnToChapterStudy() {
        if (!_state.value.hasActiveChapterStudy()) return
        _state.update {
            it.copy(
                detailCard = null,
                detailStats = null,
                detailCommentTarget = null,
                selectedTab = NavTab.CHAPTERS,
                detailReturnTab = null,
                message = null,
                chapterModes = null,
            )
        }
    }

    /**
     * Ends the chapter study in front: the guided player first, otherwise practice or a chapter
     * connect round. When none of these is open, nothing changes.
     */
    fun cancelChapterStudy() {
        val snapshot = _state.value
        if (snapshot.chapterPlayer != null) {
            closeGuidedChapter()
            return
        }
        val chapterId = snapshot.chapterPractice?.id
            ?: snapshot.connectChapter?.id
            ?: return
        _state.update {
            it.copy(
                detailCard = null,
                detailStats = null,
                detailCommentTarget = null,
                selectedTab = NavTab.CHAPTERS,
                detailReturnTab = null,
                message = null,
                chapterPractice = null,
                chapterCurrentCard = null,
                chapterRevealed = false,
                connectChapter = null,
                chapterPlayer = null,
                chapterConnectCards = null,
                chapterConnectMatchedCardIds = emptySet(),
            )
        }
    }

    // Stores the card list's search text; the list is loaded first when it is still empty.
    fun setCardQuery(query: String) {
        _state.update { it.copy(cardQuery = query) }
        if (_state.value.cards.isEmpty()) loadCards()
    }

    /**
     * Toggles a card's star, then updates every copy of the card and the counts.
     */
    fun toggleStar(card: Card) {
        runRequest {
            val updated = api.toggleStar(card.id)
            val snapshot = _state.value
            val cards = snapshot.cards.map { if (it.id == updated.id) updated else it }
            // The starred scope has nothing left to study once the last starred card is unstarred.
            val removedFromStarred = snapshot.studyScope == StudyScope.STARRED &&
                !updated.starred &&
                cards.none { it.starred }
            // Unstarring the current repetition card on the study tab also loads a new card.
            val removedCurrentFromSingle = snapshot.selectedTab == NavTab.STUDY &&
                snapshot.studyScope == StudyScope.REPETITION &&
                snapshot.currentCard?.id == updated.id &&
                !updated.starred
            val counts = api.studyCounts()
            // detailStats is kept as it is unless it shows the toggled card; in that case the
            // updated card is swapped in.
            _state.update {
                it.copy(
                    studyScope = if (removedFromStarred) StudyScope.REPETITION else it.studyScope,
                    currentCard = if (it.currentCard?.id == updated.id) updated else it.currentCard,
                    cards = cards,
                    detailCard = if (it.detailCard?.id == updated.id) updated else it.detailCard,
                    detailStats = it.detailStats?.takeIf { stats -> stats.card.id != updated.id }
                        ?: it.detailStats?.copy(card = updated),
                    repetitionDueCount = counts.due,
                    starredCount = counts.starred,
                    connectReadyCount = counts.connectReady,
                    message = null,
                    chapterCurrentCard = if (it.chapterCurrentCard?.id == updated.id) updated else it.chapterCurrentCard,
                )
            }
            // loadStudyCard uses the scope switched above when the starred scope has run out.
            if (removedFromStarred || removedCurrentFromSingle) {
                loadStudyCard()
            }
        }
    }

    /**
     * Opens card stats. If a detail is already open, its stats are pushed onto the history and its
     * return tab is kept; otherwise the history starts empty and the current tab becomes the
     * return tab.
     */
    fun openCard(card: Card, commentTarget: String? = null) {
        runRequest {
            val stats = api.cardStats(card.id)
            _state.update { current ->
                val hadDetail = current.detailCard != null && current.detailStats != null
                current.copy(
                    detailCard = stats.card,
                    detailStats = stats,
                    detailHistory = if (hadDetail) {
                        // Non-null here, because hadDetail checked it.
                        current.detailHistory + current.detailStats!!
                    } else {
                        emptyList()
                    },
                    detailCommentTarget = commentTarget,
                    selectedTab = NavTab.CARDS,
                    detailReturnTab = if (hadDetail) current.detailReturnTab else current.selectedTab,
                    message = null,
                )
            }
        }
    }

    /**
     * Works like the other openCard but takes an id and no comment target, so the previous target
     * stays in the state.
     */
    fun openCard(cardId: Long) {
        runRequest {
            val stats = api.cardStats(cardId)
            _state.update {
                it.copy(
                    detailCard = stats.card,
                    detailStats = stats,
                    // Opening a card from an open detail view keeps the previous one on the history stack
                    detailHistory = (if (it.detailStats != null && it.detailCard != null) it.detailHistory + it.detailStats else emptyList()),
                    selectedTab = NavTab.CARDS,
                    detailReturnTab = if (it.detailStats != null && it.detailCard != null) it.detailReturnTab else it.selectedTab,
                    message = null,
                )
            }
        }
    }

    fun closeCardDetail() {
        _state.update { it.stepBackFromCardDetail() }
    }

    /**
     * Handles a back press one layer at a time. It returns false only when there is nothing left
     * to close.
     */
    fun navigateBack(): Boolean {
        val current = _state.value
        return when (current.backLayer()) {
            BackLayer.CARD_DETAIL -> { closeCardDetail(); true }
            // A started player is only hidden, so the chapters tab can return to it.
            BackLayer.CHAPTER_PLAYER -> { _state.update { it.copy(chapterPlayerVisible = false) }; true }
            BackLayer.CHAPTER_PLAYER_LANDING -> { closeGuidedChapter(); true }
            BackLayer.CHAPTER_STUDY_RETURN -> { returnToChapterStudy(); true }
            BackLayer.CHAPTER_PRACTICE -> { closeChapterPractice(); true }
            BackLayer.CHAPTER_MODES -> { closeChapterModes(); true }
            BackLayer.CONNECT_WORDS -> { closeConnect(); true }
            // The browser moves to the parent chapter. A top-level chapter or an unknown id gives
            // null, which shows the chapter list.
            BackLayer.CHAPTER_BROWSER -> {
                val parentId = current.chapters.firstOrNull { it.id == current.chapterBrowserId }?.parentId
                _state.update { it.copy(chapterBrowserId = parentId, message = null) }
                true
            }
            // Other secondary tabs go back to the mode's home tab.
            BackLayer.SECONDARY_TAB -> {
                val tab = if (current.adminMode) NavTab.RECORDINGS else NavTab.STUDY
                _state.update { it.copy(selectedTab = tab) }
                true
            }
            BackLayer.NONE -> false
        }
    }

    fun saveCard(
        card: Card,
        sourceText: String,
        translation: String,
        jyutping: String,
        notes: String,
        examples: String,
        tags: String,
        chapterIds: List<Long>,
    ) {
        // Cards and chapters are both fetched again, because the chapter ids sent can change which
        // chapters hold the card.
        runRequest {
            val updated = api.updateCard(card.id, sourceText, translation, jyutping, notes, examples, tags, chapterIds)
            val cards = api.cards()
            val chapters = api.chapters()
            _state.update {
                it.copy(
                    chapters = chapters,
                    cards = cards,
                    currentCard = if (it.currentCard?.id == updated.id) updated else it.currentCard,
                    chapterCurrentCard = if (it.chapterCurrentCard?.id == updated.id) updated else it.chapterCurrentCard,
                    detailCard = updated,
                    detailStats = it.detailStats?.copy(card = updated),
                    message = "Card saved",
                )
            }
        }
    }

    /**
     * The file is deleted as soon as the upload returns, whatever the outcome. A card without a
     * playback link still counts as uploaded.
     */
    fun uploadRecording(card: Card, file: File) {
        viewModelScope.launch {
            _state.update { it.copy(recordingMessage = null) }
            val result = runCatching { api.uploadRecording(card.id, file) }
            file.delete()
            result
                .onSuccess { updated ->
                    _state.update {
                        it.copy(
                            currentCard = if (it.currentCard?.id == updated.id) updated else it.currentCard,
                            chapterCurrentCard = if (it.chapterCurrentCard?.id == updated.id) updated else it.chapterCurrentCard,
                            cards = it.cards.map { existing -> if (existing.id == updated.id) updated else existing },
                            detailCard = if (it.detailCard?.id == updated.id) updated else it.detailCard,
                            recordingMessage = if (updated.userRecordingUrl != null) "Recording saved" else "Recording uploaded, but no playback link was returned.",
                        )
                    }
                }
                .onFailure { _state.update { state -> state.copy(errorMessage = it.message ?: "Recording upload failed", recordingMessage = null) } }
        }
    }

    fun deleteRecording(card: Card) = runRequest {
        val updated = api.deleteRecording(card.id)
        _state.update { it.withUpdatedCard(updated).copy(message = "Recording deleted") }
    }

    // Marks the state as loading, runs the block and stores any failure message as the error.
    private fun runRequest(block: suspend () -> Unit) {
        // Each call runs in its own coroutine, and all of them share one loading flag.
        viewModelScope.launch {
            _state.update { it.copy(loading = true, message = null, errorMessage = null) }
            runCatching { block() }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    _state.update { it.copy(errorMessage = e.message ?: "Something went wrong") }
                }
            // Loading is cleared only while the coroutine is still active.
            if (currentCoroutineContext().isActive) {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * Replaces every held copy of a card, matched by id: the list, both study cards, the detail
     * and the card inside the stats.
     */
    private fun AppState.withUpdatedCard(card: Card): AppState {
        return copy(
            cards = cards.map { if (it.id == card.id) card else it },
            currentCard = if (currentCard?.id == card.id) card else currentCard,
            chapterCurrentCard = if (chapterCurrentCard?.id == card.id) card else chapterCurrentCard,
            detailCard = if (detailCard?.id == card.id) card else detailCard,
            detailStats = detailStats?.takeIf { it.card.id != card.id } ?: detailStats?.copy(card = card),
        )
    }

    private fun loadChapters() = runRequest { _state.update { it.copy(chapters = api.chapters()) } }
    private fun loadCards() = runRequest { _state.update { it.copy(cards = api.cards()) } }

    /**
     * Only for admin users in admin mode. A cached workspace is shown directly; otherwise the
     * workspace is fetched and cached.
     */
    private fun loadAdminWorkspace() {
        val current = _state.value
        if (current.user?.isAdmin != true || !current.adminMode) return
        // Workspaces are cached per tab and trimmed query.
        val cacheKey = "${current.adminTab}\u0000${current.adminQuery.trim()}"
        adminWorkspaceCache[cacheKey]?.let { cached ->
            _state.update { it.withAdminWorkspace(cached) }
            // A cache hit makes no request, so loading, message and error stay as they are.
            return
        }
        runRequest {
            // The request uses the tab and query captured before it started.
            val next = api.adminWorkspace(
                current.adminTab,
                current.adminQuery,
            )
            adminWorkspaceCache[cacheKey] = next
            _state.update { it.withAdminWorkspace(next) }
        }
    }

    /**
     * Loads feedback for the current filter, and the status returned by the server replaces the
     * filter.
     */
    private fun loadAdminFeedback() {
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
     * True only when the ticket's user is still signed in and the ticket is current. When both a
     * version and a generation are given the guard must also accept them; if either is null, that
     * check is skipped.
     */
    internal fun canApplyGuided(
        ticket: GuidedProgressTicket,
        version: Int? = null,
        generation: Long? = null,
    ): Boolean = _state.value.user?.id == ticket.userId &&
        guidedProgressGuard.isCurrent(ticket) &&
        (version == null || generation == null || guidedProgressGuard.accept(ticket, version, generation))

    // After a guided mutation, drops the locally held progress for the chapter and
    // reloads the session from the server before updating the player state.
    internal suspend fun reconcileGuidedMutation(
        priorTicket: GuidedProgressTicket,
        version: Int,
        legacyPreview: Boolean,
        error: Throwable? = null,
        successMessage: String? = null,
    ) {
        // A cancellation passed in as the error is rethrown.
        if (error is CancellationException) throw error
        if (!canApplyGuided(priorTicket)) return
        val userId = priorTicket.userId
        val slug = priorTicket.slug
        // A new ticket replaces the old one, so any other result still in flight for the chapter
        // is ignored.
        guidedProgressGuard.invalidate(userId, slug)
        val ticket = guidedProgressGuard.ticket(userId, slug)
        guidedPrefetchJob?.cancel()
        // The local progress, the next step, the current-step alias and the progress and manifest
        // aliases are all dropped, so nothing stale is reused.
        chapterProgressStore.clear(userId, slug, version)
        guidedNextSteps.remove(slug)
        invalidateGuidedCurrentStep(userId, slug)
        guidedStudyCache.removeAlias(userId, "progress", slug)
        guidedStudyCache.removeAlias(userId, "manifest", slug)
        // The summary progress and the detail are cleared, and the player is marked stale and
        // loading while the session reloads.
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
                    loading = true,
                    stale = true,
                ) ?: current.chapterPlayer,
            )
        }
        // A failed load becomes null, which marks the player offline below.
        val response = runCatching { api.guidedV2Session(slug, preview = legacyPreview) }
            .getOrElse { if (it is CancellationException) throw it; null }
        // Stops here if another reconcile or an open replaced the ticket during the fetch.
        if (!canApplyGuided(ticket)) return
        val rawChapter = response?.chapter
        // A chapter whose version and generation the guard rejects is treated as not loaded.
        val chapter = rawChapter?.takeIf {
            guidedProgressGuard.accept(ticket, it.version, it.generation)
        }
        val progress = chapter?.progress
        // Non-preview sessions are cached, and the next step and the server progress are stored.
        if (response != null && chapter != null) {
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
                    route = progress.playerRoute(),
                    started = progress != null && progress.isStarted(),
                    loading = false,
                    stale = false,
                    offline = chapter == null,
                    syncing = false,
                    error = if (chapter == null) {
                        "Chapter progress could not be loaded. Reconnect and reopen the chapter to retry."
                    } else error?.message,
                ) ?: current.chapterPlayer,
                message = if (chapterPlayer != null && chapter != null) {
                    successMessage ?: current.message
                } else current.message,
            )
        }
        // If the player still shows this chapter, it becomes current again and its next step is
        // prefetched.
        if (_state.value.chapterPlayer?.slug == slug) {
            guidedRequestCoordinator.open("$userId:$slug")
            if (!legacyPreview) {
                response?.nextStep?.let { prefetchGuidedNext(slug, it) }
            }
        }
    }

    /**
     * Skipped for legacy preview and when signed out. Otherwise it writes both the progress store
     * and the cache copy, then refreshes the cache statistics.
     */
    private fun persistGuidedProgress(slug: String, progress: GuidedChapterProgress, previewOnly: Boolean = false) {
        if (previewOnly) return
        val userId = _state.value.user?.id ?: return
        chapterProgressStore.save(userId, slug, progress)
        guidedStudyCache.putProgress(userId, slug, progress.chapterVersion, progress.toCacheJson())
        refreshGuidedCacheStats(userId)
    }

    /**
     * Before the current-step alias is removed, its payload is copied under its own step key so
     * the step stays reachable. For example, "current:intro" holding step "greet" is saved as
     * "intro:greet". A payload that cannot be parsed is only removed.
     */
    private fun invalidateGuidedCurrentStep(userId: Long, slug: String) {
        val alias = currentStepIdentity(slug)
        guidedStudyCache.load(userId, "step", alias)?.let { entry ->
            val stepKey = runCatching {
                api.parseGuidedV2Payload(entry.payload, slug).currentStep?.key
            }.getOrNull()
            if (stepKey != null) {
                guidedStudyCache.put(
                    userId,
                    "step",
                    stepIdentity(slug, stepKey),
                    entry.revision,
                    entry.etag,
                    entry.payload,
                    entry.contentHash,
                )
            }
        }
        guidedStudyCache.removeAlias(userId, "step", alias)
    }

    /**
     * Stores a session response in the on-device cache for the ticket's user: the manifest, the
     * current-step alias, the progress and every embedded resource. It is ignored when the ticket
     * is stale or the guard rejects the chapter's version and generation.
     */
    internal fun cacheGuidedResponse(ticket: GuidedProgressTicket, response: GuidedV2Response) {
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
        // The step revision falls back to the chapter version when the response has no current
        // step.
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

    /**
     * After a 500 ms pause, caches sessions for up to two chapters that are active, rolled out (or
     * any chapter for admins), and neither completed nor in review. A chapter without progress
     * qualifies.
     */
    private fun warmGuidedChapterEntrypoints(userId: Long, summaries: List<GuidedChapterSummary>, isAdmin: Boolean) {
        guidedWarmupJob?.cancel()
        guidedWarmupJob = viewModelScope.launch {
            delay(500L)
            val candidates = summaries
                .filter { it.active && (isAdmin || it.rolloutEnabled) }
                .filter { summary ->
                    val progress = summary.progress
                    progress?.status !in listOf("completed", "review")
                }
                .take(2)
            launchGuidedChapterWarmups(this@TmtlViewModel, candidates, isAdmin, userId)
        }
    }

    /**
     * Loads the next step into the cache ahead of use. The prefetch key includes the step key and
     * revision, for example "5:intro:quiz:3", and beginPrefetch returning false skips the request.
     */
    internal fun prefetchGuidedNext(slug: String, descriptor: GuidedStepDescriptor) {
        val user = _state.value.user ?: return
        val userId = user.id
        val currentKey = "$userId:$slug"
        val prefetchKey = "$currentKey:${descriptor.key}:${descriptor.revision}"
        if (!guidedRequestCoordinator.beginPrefetch(prefetchKey)) return
        guidedPrefetchJob?.cancel()
        guidedPrefetchJob = viewModelScope.launch {
            delay(PREFETCH_DELAY_MS)
            // A newer request for this chapter supersedes this prefetch.
            if (!guidedRequestCoordinator.isCurrent(currentKey)) return@launch
            val identity = stepIdentity(slug, descriptor.key)
            val cached = guidedStudyCache.load(userId, "step", identity)
            // The cached etag makes the request conditional. A not-modified answer leaves the
            // cache untouched, and failures are ignored.
            runCatching { api.guidedV2Step(slug, descriptor, cached?.etag) }
                .onSuccess { response ->
                    if (!response.notModified) {
                        guidedStudyCache.put(userId, "step", identity, descriptor.revision, response.etag, response.rawJson)
                        for (payload in api.guidedResourcePayloads(response.rawJson)) {
                            guidedStudyCache.put(userId, "resource", payload.id, payload.revision, payload.etag, payload.json)
                        }
                        refreshGuidedCacheStats(userId)
                    }
                }
        }
    }

    /**
     * Copies an admin workspace into the state, including the tab that the server reports.
     */
    private fun AppState.withAdminWorkspace(workspace: AdminWorkspace): AppState = copy(
        adminTab = workspace.tab,
        adminAllCount = workspace.allCount,
        adminRequestedCount = workspace.requestedCount,
        adminCompleteCount = workspace.completeCount,
        adminCards = workspace.cards,
        adminMissingCount = workspace.missingCount,
        adminMissingCard = workspace.missingCard,
        adminRecordedCards = workspace.recordedCards,
    )

    private fun promotePrefetchedStep(
        slug: String,
        descriptor: GuidedStepDescriptor,
        progress: GuidedChapterProgress,
    ) {
        val user = _state.value.user ?: return
        viewModelScope.launch {
            val cached = guidedStudyCache.load(
                user.id,
                "step",
                stepIdentity(slug, descriptor.key),
            )
            val parsed = cached?.let {
                runCatching { api.parseGuidedV2Payload(it.payload, slug) }.getOrNull()
            } ?: return@launch
            val chapter = parsed.chapter ?: return@launch
            val nextStep = parsed.nextStep
            if (nextStep != null) {
                guidedNextSteps[slug] = nextStep
            } else {
                guidedNextSteps.remove(slug)
            }
            guidedStudyCache.put(
                user.id,
                "step",
                currentStepIdentity(slug),
                cached.revision,
                cached.etag,
                cached.payload,
                cached.contentHash,
            )
            _state.update { current ->
                val player = current.chapterPlayer?.takeIf { it.slug == slug }
                    ?: return@update current
                current.copy(
                    guidedChapterDetails = current.guidedChapterDetails + (chapter.slug to chapter),
                    chapterPlayer = player.copy(chapter = chapter, progress = progress, loading = false),
                )
            }
            parsed.nextStep?.let { prefetchGuidedNext(slug, it) }
        }
    }

    /**
     * Copies the user's cache statistics into the state.
     */
    private fun refreshGuidedCacheStats(userId: Long) {
        val stats = guidedStudyCache.stats(userId)
        _state.update {
            it.copy(
                cachedBytes = stats.bytes,
                cachedSteps = stats.steps,
                cachedResources = stats.resources,
                cachedAudioBytes = stats.audioBytes,
            )
        }
    }

    /**
     * Cancels the prefetch first, so it cannot write into the cache after the cache is cleared.
     */
    fun clearLocalCache() {
        val user = _state.value.user ?: return
        guidedPrefetchJob?.cancel()
        guidedStudyCache.clearUser(user.id)
        refreshGuidedCacheStats(user.id)
        _state.update { it.copy(message = "Local Guided Study cache cleared.") }
    }

    /**
     * Serialises progress with snake_case keys. Null fields are written as JSON null, so each key
     * is present.
     */
    private fun GuidedChapterProgress.toCacheJson(): String = JSONObject().apply {
        put("chapter_version", chapterVersion)
        put("generation", generation)
        put("status", status)
        put("current_section_id", currentSectionId ?: JSONObject.NULL)
        put("current_activity_id", currentActivityId ?: JSONObject.NULL)
        put("completed_activity_ids", JSONArray(completedActivityIds.toList()))
        put("activity_cursor", activityCursor)
        put("updated_at", updatedAt ?: JSONObject.NULL)
    }.toString()

    // Loads the next card for the given chapter (or the current study scope) and refreshes the counters.
    private fun loadStudyCard(chapter: Chapter? = null) = runRequest {
        val current = _state.value
        // With an explicit chapter the chapter scope is used. Otherwise the current scope is used,
        // with the selected chapter when that scope is the chapter scope.
        val scope = if (chapter == null) current.studyScope else StudyScope.CHAPTER
        val scopedChapter = chapter ?: current.selectedChapter.takeIf { scope == StudyScope.CHAPTER }
        val card = nextFor(scope, scopedChapter)
        val counts = api.studyCounts()
        _state.update { state ->
            val next = state.copy(
                repetitionDueCount = counts.due,
                starredCount = counts.starred,
                connectReadyCount = counts.connectReady,
            )
            // The card goes to chapter practice only while practice still shows that chapter;
            // otherwise it becomes the main study card.
            if (chapter != null && state.chapterPractice?.id == chapter.id) {
                next.copy(chapterCurrentCard = card, chapterRevealed = false)
            } else {
                next.copy(currentCard = card, revealed = false)
            }
        }
    }

    // Asks for a card not yet seen in this scope; once the scope is exhausted the seen set is reset and asked again.
    private suspend fun nextFor(scope: StudyScope, chapter: Chapter? = null, skip: Long? = null): Card? {
        // A chapter scope without a chapter yields no card and makes no request.
        if (scope == StudyScope.CHAPTER && chapter == null) return null
        val scopeKey = scopeKey(scope, chapter)
        val seen = seenCardsByScope.getOrPut(scopeKey) { mutableSetOf() }
        val repetition = scope == StudyScope.REPETITION
        var card = api.nextCard(
            chapter?.id.takeIf { scope == StudyScope.CHAPTER },
            scope == StudyScope.STARRED,
            skip,
            seen.toList(),
            repetition,
        )
        // For example, with seen {4, 9} and no card left, the set is emptied and the request is
        // repeated without exclusions, still keeping skip, so 4 or 9 can come back.
        if (card == null && seen.isNotEmpty()) {
            seen.clear()
            card = api.nextCard(
                chapter?.id.takeIf { scope == StudyScope.CHAPTER },
                scope == StudyScope.STARRED,
                skip,
                repetition = repetition,
            )
        }
        if (card != null) {
            // Each card served joins the seen set.
            seen += card.id
        }
        return card
    }

    /**
     * Records a card that was served outside nextFor; null is ignored.
     */
    private fun rememberSeen(scope: StudyScope, chapter: Chapter?, card: Card?) {
        if (card == null) return
        val key = scopeKey(scope, chapter)
        seenCardsByScope.getOrPut(key) { mutableSetOf() }.add(card.id)
    }

    /**
     * No chapter maps to 0, for example "REPETITION:0"; a chapter gives its id, as in
     * "CHAPTER:12".
     */
    private fun scopeKey(scope: StudyScope, chapter: Chapter?): String =
        "${scope.name}:${chapter?.id ?: 0L}"

    /**
     * Admins who cannot switch modes are always in admin mode, switchable admins follow the stored
     * choice, and non-admins are never in admin mode.
     */
    private fun adminModeFor(user: User): Boolean =
        user.isAdmin && (!user.canSwitchModes || userModeStore.isAdminMode())
}
