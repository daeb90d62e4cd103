package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import se.sydavex.tmtl.data.GuidedStudyCache
import se.sydavex.tmtl.model.AdminWorkspace
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.NavTab
import se.sydavex.tmtl.model.StudyCounts
import se.sydavex.tmtl.model.StudyScope
import se.sydavex.tmtl.model.bottomNavDestination
import se.sydavex.tmtl.model.hasActiveChapterStudy
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    private val api: TmtlApi,
    private val guidedStudyCache: GuidedStudyCache,
) : ViewModel() {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state
    private val adminWorkspaceCache = mutableMapOf<String, AdminWorkspace>()

    fun refresh() = runRequest {
        // Cleared first so that admin workspaces load fresh for the user returned below.
        adminWorkspaceCache.clear()
        val current = _state.value
        val (user, path) = api.me()
        val paths = api.paths()
        // Without a chosen learning path only the user and the available paths are stored.
        if (path == null) { _state.update { it.copy(authenticated = true, user = user, path = null, paths = paths) }; return@runRequest }
        val chapters = api.chapters()
        val isAdmin = user.isAdmin
        // A failed guided summary request does not fail the refresh; the previously held summaries
        // are kept instead.
        val guidedResult = runCatching { api.guidedChapterSummaries(isAdmin) }
        val guidedChapterSummaries = guidedResult.getOrElse { current.guidedChapterSummaries }
        // Cards are fetched only if some were already loaded or the cards tab is open; otherwise
        // they stay empty and load when the cards tab is selected.
        val cards = if (current.cards.isEmpty() && current.selectedTab != NavTab.CARDS) current.cards else api.cards()
        val adminMode = adminModeFor(user)
        // A chapter scope is not carried across a refresh; it falls back to repetition, the same
        // default used when no scope is set.
        val studyScope = (current.studyScope ?: StudyScope.REPETITION).let { if (it == StudyScope.CHAPTER) StudyScope.REPETITION else it }
        val card = if (adminMode) null else nextFor(studyScope, current.selectedChapter.takeIf { studyScope == StudyScope.CHAPTER })
        val studyCounts = if (adminMode) StudyCounts() else api.studyCounts()
        _state.update {
            it.copy(
                authenticated = true,
                user = user,
                path = path,
                paths = paths,
                chapters = chapters,
                chapterBrowserId = null,
                chaptersLoading = false,
                guidedChapterSummaries = guidedChapterSummaries,
                studyScope = null,
                currentCard = card,
                cards = cards,
                studyReadyCount = studyCounts.due,
                selectedTab = when { adminMode -> NavTab.RECORDINGS; it.selectedTab == NavTab.RECORDINGS -> NavTab.STUDY; else -> it.selectedTab },
                adminMode = adminMode,
                starredCount = studyCounts.starred,
                connectReadyCount = studyCounts.connectReady,
                message = null,
                adminTab = if (adminMode) "requested" else it.adminTab,
            )
        }
        // The cache is switched to this user before the stats and warm-up calls for the same id.
        guidedStudyCache.activateUser(user.id)
        refreshGuidedCacheStats(user.id)
        warmGuidedChapterEntrypoints(user.id, guidedChapterSummaries, user.isAdmin)
        if (adminMode) loadAdminWorkspace()
    }

    fun selectTab(tab: NavTab) {
        val adminTab = tab == NavTab.RECORDINGS || tab == NavTab.FEEDBACK
        // Admin tabs are ignored outside admin mode.
        if (adminTab && !_state.value.adminMode) return
        val current = _state.value
        val effectiveTab = bottomNavDestination(current, tab)
        // With an open chapter player, the chapters tab always shows the player again, even if
        // that tab is already selected.
        if (current.chapterPlayer != null && effectiveTab == NavTab.CHAPTERS) {
            _state.update {
                it.copy(
                    selectedTab = NavTab.CHAPTERS,
                    chapterBrowserId = null,
                    chapterPlayerHidden = false,
                    detailCard = null,
                    detailEvaluations = null,
                    chapterModes = null,
                    selectedRecording = null,
                    message = null,
                    selectedFeedback = null,
                )
            }
            if (_state.value.chapters.isEmpty()) loadChapters()
            return
        }
        if (hasActiveChapterStudy(current) && effectiveTab == NavTab.CHAPTERS) { returnToChapterStudy(); return }
        // Tapping the chapters tab again while browsing goes back to the chapter list.
        val keepingChapterBrowser = tab == NavTab.CHAPTERS && current.selectedTab == NavTab.CHAPTERS &&
            (current.chapterBrowserId != null || current.chapterModes != null)
        // Reselecting the current tab does nothing unless a card detail is open or the chapter
        // browser needs resetting.
        if (effectiveTab == current.selectedTab && current.detailCard == null && !keepingChapterBrowser) return
        _state.update {
            it.copy(
                selectedTab = effectiveTab,
                chapterBrowserId = null,
                detailCard = null,
                detailEvaluations = null,
                chapterModes = null,
                selectedRecording = null,
                message = null,
                selectedFeedback = null,
            )
        }
        when (effectiveTab) {
            NavTab.CHAPTERS -> if (_state.value.chapters.isEmpty()) loadChapters()
            NavTab.STUDY -> if (current.connectCards == null && current.currentCard == null) loadStudyCard()
            NavTab.CARDS -> if (_state.value.cards.isEmpty()) loadCards()
            NavTab.RECORDINGS -> loadAdminWorkspace()
            NavTab.FEEDBACK -> loadAdminFeedback()
            NavTab.GUIDE, NavTab.SETTINGS -> Unit
        }
    }

    fun selectAdminFeedbackStatus(status: String) { if (status !in setOf("new", "processing", "implemented", "denied")) return; _state.update { it.copy(adminFeedbackStatus = status) }; loadAdminFeedback() }
    fun updateAdminFeedbackStatus(id: Long, status: String) {
        // "new" is only a filter, never a status that can be set.
        if (status !in setOf("processing", "implemented", "denied")) return
        // The list is reloaded for the selected filter, so an item whose status changed drops out
        // of it.
        runRequest { api.updateAdminFeedback(id, status); val workspace = api.adminFeedback(_state.value.adminFeedbackStatus); _state.update { it.copy(adminFeedbackStatus = workspace.status, adminFeedbackCounts = workspace.counts, adminFeedback = workspace.feedback, message = "Feedback marked $status.") } }
    }

}
