package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.Chapter
import se.sydavex.tmtl.model.NavTab
import se.sydavex.tmtl.model.StudyScope
import se.sydavex.tmtl.model.hasActiveChapterStudy
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel @JvmOverloads constructor(
    private val api: TmtlApi = TmtlApi(),
) : ViewModel() {
    private val _state = MutableStateFlow(AppState())
    private val state: StateFlow<AppState> = _state

    fun newConnectRound() {
        // The snapshot fixes the mode and the finished card ids at call time. If the tab or
        // chapter changes while the requests run, this round is still completed and refilled for
        // the original mode.
        val snapshot = _state.value
        val chapterSession = snapshot.selectedTab == NavTab.CHAPTERS &&
            snapshot.connectChapter != null
        val completedIds = if (chapterSession) {
            snapshot.chapterConnectCards.orEmpty()
        } else {
            snapshot.connectCards.orEmpty()
        }.map { it.id }

        runRequest {
            // The finished round is reported before the next cards are fetched.
            api.completeConnectRound(completedIds)
            val chapterId = if (chapterSession) snapshot.connectChapter?.id else null
            val nextCards = api.connectCards(chapterId)
            // Counts are fetched only for the main session. A chapter round leaves
            // connectReadyCount as it was.
            val counts = if (chapterSession) null else api.studyCounts()
            _state.update { current ->
                if (chapterSession) {
                    // The sequence goes up on every new round, so two rounds with identical cards
                    // still give distinct state.
                    current.copy(
                        chapterConnectCards = nextCards,
                        chapterSolvedConnectIds = emptySet(),
                        chapterConnectRoundSequence = current.chapterConnectRoundSequence + 1,
                    )
                } else {
                    current.copy(
                        connectCards = nextCards,
                        solvedConnectIds = emptySet(),
                        connectRoundSequence = current.connectRoundSequence + 1,
                        connectReadyCount = counts?.connectReady ?: current.connectReadyCount,
                    )
                }
            }
        }
    }

    fun openChapterModes(chapter: Chapter) {
        _state.update {
            it.copy(
                pausedChapterId = null,
                detailCard = null,
                detailStats = null,
                detailScrollCommentId = null,
                selectedTab = NavTab.CHAPTERS,
                detailReturnTab = null,
                feedback = null,
                chapterPractice = null,
                chapterCurrentCard = null,
                chapterRevealed = false,
                connectChapter = chapter,
                chapterPlayer = null,
                chapterConnectCards = null,
                chapterSolvedConnectIds = emptySet(),
            )
        }
    }

    /**
     * The chapter's connect cards and solved ids are kept.
     */
    fun closeChapterModes() {
        _state.update {
            it.copy(
                feedback = null,
                connectChapter = null,
            )
        }
    }

    fun openChapterPractice(chapter: Chapter) {
        _state.update {
            it.copy(
                pausedChapterId = null,
                detailCard = null,
                detailStats = null,
                detailScrollCommentId = null,
                selectedTab = NavTab.CHAPTERS,
                detailReturnTab = null,
                feedback = null,
                chapterPractice = chapter,
                chapterCurrentCard = null,
                chapterRevealed = false,
                connectChapter = null,
                chapterPlayer = null,
                chapterConnectCards = null,
                chapterSolvedConnectIds = emptySet(),
            )
        }
        // This runs after the update, so the load sees the new chapterPractice.
        loadStudyCard(chapter)
    }

    fun closeChapterPractice() {
        // This is read before the update, which clears chapterPractice. With no practice open,
        // pausedChapterId becomes null.
        val pausedChapterId = _state.value.chapterPractice?.id
        _state.update {
            it.copy(
                pausedChapterId = pausedChapterId,
                feedback = null,
                chapterPractice = null,
                chapterCurrentCard = null,
                chapterRevealed = false,
            )
        }
    }

    fun returnToChapterStudy() {
        if (!_state.value.hasActiveChapterStudy()) return
        _state.update {
            it.copy(
                pausedChapterId = null,
                detailCard = null,
                detailStats = null,
                detailScrollCommentId = null,
                selectedTab = NavTab.CHAPTERS,
                detailReturnTab = null,
                feedback = null,
                connectChapter = null,
            )
        }
    }

    fun cancelChapterStudy() {
        val snapshot = _state.value
        // A guided chapter is closed through its own path instead of being paused.
        if (snapshot.chapterPlayer != null) {
            closeGuidedChapter()
            return
        }
        // Practice wins over connect mode. With neither open, nothing changes.
        val chapterId = snapshot.chapterPractice?.id
            ?: snapshot.connectChapter?.id
            ?: return
        _state.update {
            it.copy(
                pausedChapterId = chapterId,
                detailCard = null,
                detailStats = null,
                detailScrollCommentId = null,
                selectedTab = NavTab.CHAPTERS,
                detailReturnTab = null,
                feedback = null,
                chapterPractice = null,
                chapterCurrentCard = null,
                chapterRevealed = false,
                connectChapter = null,
                chapterPlayer = null,
                chapterConnectCards = null,
                chapterSolvedConnectIds = emptySet(),
            )
        }
    }

    fun toggleStar(card: Card) {
        runRequest {
            val updated = api.toggleStar(card.id)
            val snapshot = _state.value
            val cards = snapshot.cards.map { if (it.id == updated.id) updated else it }
            // The starred scope has nothing left to study once the last starred card is unstarred.
            val removedFromStarred = snapshot.studyScope == StudyScope.STARRED &&
                !updated.starred &&
                cards.none { it.starred }
            // In repetition scope on the study tab, unstarring the shown card replaces it.
            val removedCurrentFromSingle = snapshot.selectedTab == NavTab.STUDY &&
                snapshot.studyScope == StudyScope.REPETITION &&
                snapshot.currentCard?.id == updated.id &&
                !updated.starred
            val counts = api.studyCounts()
            _state.update {
                it.copy(
                    studyScope = if (removedFromStarred) StudyScope.REPETITION else it.studyScope,
                    currentCard = if (it.currentCard?.id == updated.id) updated else it.currentCard,
                    cards = cards,
                    detailCard = if (it.detailCard?.id == updated.id) updated else it.detailCard,
                    detailStats = it.detailStats?.takeIf { stats -> stats.card.id != updated.id }
                        ?: it.detailStats?.copy(card = updated),
                    dueCount = counts.due,
                    starredCount = counts.starred,
                    connectReadyCount = counts.connectReady,
                    feedback = null,
                    chapterCurrentCard = if (it.chapterCurrentCard?.id == updated.id) updated else it.chapterCurrentCard,
                )
            }
            // This runs after the update, so loadStudyCard sees the scope that may have been
            // reset.
            if (removedFromStarred || removedCurrentFromSingle) {
                loadStudyCard()
            }
        }
    }

    fun openCard(card: Card, commentTarget: String? = null) {
        runRequest {
            val stats = api.cardStats(card.id)
            _state.update { current ->
                val hadDetail = current.detailCard != null && current.detailStats != null
                current.copy(
                    detailCard = stats.card,
                    detailStats = stats,
                    detailHistory = if (hadDetail) {
                        // Not null here, because hadDetail checked the same current.
                        current.detailHistory + current.detailStats!!
                    } else {
                        emptyList()
                    },
                    detailScrollCommentId = commentTarget,
                    selectedTab = NavTab.CARDS,
                    detailReturnTab = if (hadDetail) current.detailReturnTab else current.selectedTab,
                    feedback = null,
                )
            }
        }
    }
}
