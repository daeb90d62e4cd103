package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import se.sydavex.tmtl.model.AdminWorkspace
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.NavTab
import se.sydavex.tmtl.model.StudyCounts
import se.sydavex.tmtl.model.StudyScope
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    internal val api: TmtlApi,
) : ViewModel() {
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val adminWorkspaceCache = mutableMapOf<String, AdminWorkspace>()
    private val seenCardsByScope = mutableMapOf<String, MutableSet<Long>>()

    fun selectLearningPath(pathId: Long) {
        val currentState = _state.value
        // Ignored while a request is loading or when the id is not among the available paths.
        if (currentState.loading || currentState.availablePaths.none { it.id == pathId }) return
        runRequest {
            // Cached workspaces belong to the previous path, so they are dropped before switching.
            adminWorkspaceCache.clear()
            api.selectPath(pathId)
            val (user, path) = api.me()
            val chapters = api.chapters()
            // Guided chapter summaries are optional; if they fail, the switch still goes through
            // with an empty list.
            val guidedChapters = runCatching { api.guidedChapterSummaries(user.isAdmin) }.getOrDefault(emptyList())
            val isAdmin = adminModeFor(user)
            // Admins start on the recordings tab and get no study card or counts.
            val firstCard = if (isAdmin) null else api.nextCard(dueOnly = true)
            // Seen cards from the old path are cleared before the new first card is recorded.
            seenCardsByScope.clear()
            rememberSeen(StudyScope.REPETITION, null, firstCard)
            val counts = if (isAdmin) StudyCounts() else api.studyCounts()
            // Chapter, guided, practice and connect state from the old path are all reset here.
            _state.update {
                it.copy(
                    user = user,
                    learningPath = path,
                    chapters = chapters,
                    selectedChapter = null,
                    chapterCardsLoaded = false,
                    guidedChapters = guidedChapters,
                    selectedGuidedChapter = null,
                    guidedChapterDetail = null,
                    studyScope = StudyScope.REPETITION,
                    currentCard = firstCard,
                    emptyPaths = emptyList(),
                    selectedTab = if (isAdmin) NavTab.RECORDINGS else NavTab.STUDY,
                    isAdmin = isAdmin,
                    revealed = false,
                    dueCount = counts.due,
                    starredCount = counts.starred,
                    connectReadyCount = counts.connectReady,
                    feedback = null,
                    adminTab = if (isAdmin) "requested" else it.adminTab,
                    chapterPractice = null,
                    chapterCurrentCard = null,
                    chapterRevealed = false,
                    chapterFeedback = null,
                    connectRound = null,
                    connectMatched = emptySet(),
                    connectSelectedLeft = null,
                    connectSelectedRight = null,
                    connectWrong = emptySet(),
                )
            }
            // Runs only after the state holds the new user, path and admin tab.
            if (isAdmin) loadAdminWorkspace()
        }
    }

    fun reveal() {
        _state.update {
            // Reveals the chapter practice card only while the Chapters tab is shown; otherwise it
            // reveals the main study card.
            if (it.selectedTab == NavTab.CHAPTERS && it.chapterPractice != null) {
                it.copy(chapterRevealed = true)
            } else {
                it.copy(revealed = true)
            }
        }
    }

    fun nextCard() {
        val current = _state.value
        val targetChapter = current.chapterPractice.takeIf { current.selectedTab == NavTab.CHAPTERS }
        val currentCard = if (targetChapter != null) current.chapterCurrentCard else current.currentCard
        if (currentCard == null) return
        runRequest {
            // The scope and selected chapter are read again because the state may have changed
            // before the request ran.
            val latest = _state.value
            val scope = targetChapter?.let { StudyScope.CHAPTER } ?: latest.studyScope
            val chapter = targetChapter ?: latest.selectedChapter
            val next = nextFor(scope, chapter, currentCard.id)
            _state.update {
                if (targetChapter != null) {
                    it.copy(chapterCurrentCard = next, chapterRevealed = false, feedback = null)
                } else {
                    it.copy(currentCard = next, revealed = false, feedback = null)
                }
            }
        }
    }

}
