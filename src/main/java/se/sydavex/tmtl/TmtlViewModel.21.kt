package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import se.sydavex.tmtl.data.UserModeStore
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.Chapter
import se.sydavex.tmtl.model.StudyScope
import se.sydavex.tmtl.model.User
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    private val api: TmtlApi,
    private val userModeStore: UserModeStore,
    private val _state: MutableStateFlow<AppState>,
    private val state: StateFlow<AppState>,
    private val seenCardsByScope: MutableMap<String, MutableSet<Long>> = mutableMapOf(),
) : ViewModel() {
    // Loads the next card for the given chapter (or the current study scope) and refreshes the counters.
    private fun loadStudyCard(chapter: Chapter?) = runRequest {
        val current = _state.value
        // An explicit chapter always forces chapter scope.
        val scope = if (chapter == null) current.studyScope else StudyScope.CHAPTER
        val scopedChapter = chapter ?: current.selectedChapter.takeIf { scope == StudyScope.CHAPTER }
        val card = nextFor(scope, scopedChapter)
        val counts = api.studyCounts()
        _state.update { state ->
            val next = state.copy(
                dueCount = counts.due,
                starredCount = counts.starred,
                connectReadyCount = counts.connectReady,
                limits = null,
            )
            // The card goes to chapter practice only when the requested chapter is the open
            // practice chapter; otherwise it replaces the main card.
            if (chapter != null && state.chapterPractice?.id == chapter.id) {
                next.copy(chapterPracticeCard = card, chapterPracticeRevealed = false)
            } else {
                next.copy(card = card, revealed = false)
            }
        }
    }

    // Asks for a card not yet seen in this scope; once the scope is exhausted the seen set is reset and asked again.
    private suspend fun nextFor(scope: StudyScope, chapter: Chapter? = null, skip: Long? = null): Card? {
        // Chapter scope needs a chapter; return null without calling the api.
        if (scope == StudyScope.CHAPTER && chapter == null) return null
        val scopeKey = scopeKey(scope, chapter)
        val seen = seenCardsByScope.getOrPut(scopeKey) { mutableSetOf() }
        val repetition = scope == StudyScope.REPETITION
        var card = api.nextCard(
            chapter?.id.takeIf { scope == StudyScope.CHAPTER },
            scope != StudyScope.CHAPTER,
            skip,
            seen.toList(),
            repetition,
        )
        // With nothing left in this scope, forget what was seen and ask once more with no
        // exclusions. An empty set skips the retry, so a null here is final.
        if (card == null && seen.isNotEmpty()) {
            seen.clear()
            card = api.nextCard(
                chapter?.id.takeIf { scope == StudyScope.CHAPTER },
                scope != StudyScope.CHAPTER,
                skip,
                repetition = repetition,
            )
        }
        if (card != null) {
            seen += card.id
        }
        return card
    }

    private fun rememberSeen(scope: StudyScope, chapter: Chapter?, card: Card?) {
        if (card == null) return
        val key = scopeKey(scope, chapter)
        seenCardsByScope.getOrPut(key) { mutableSetOf() }.add(card.id)
    }

    /**
     * Scope-less calls share chapter id 0; for example, repetition gives "REPETITION:0" and
     * chapter 12 gives "CHAPTER:12".
     */
    private fun scopeKey(scope: StudyScope, chapter: Chapter?): String =
        "${scope.name}:${chapter?.id ?: 0L}"

    /**
     * Admins who cannot switch modes are always in admin mode; the others follow the stored
     * choice.
     */
    private fun adminModeFor(user: User): Boolean =
        user.isAdmin && (!user.canSwitchModes || userModeStore.isAdminMode())
}
