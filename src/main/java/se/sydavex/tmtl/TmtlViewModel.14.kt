package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.sydavex.tmtl.model.AdminWorkspace
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.NavTab
import se.sydavex.tmtl.model.RecordingCatalogItem
import se.sydavex.tmtl.model.StudyScope
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    private val api: TmtlApi,
) : ViewModel() {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val seenCardsByScope = mutableMapOf<String, MutableSet<Long>>()
    private val adminWorkspaceCache = mutableMapOf<String, AdminWorkspace>()
    private var adminSearchJob: Job? = null

    fun review(outcome: String) {
        val current = _state.value
        val chapterPractice = if (current.selectedTab == NavTab.CHAPTERS) current.chapterPractice else null
        val card = (if (chapterPractice != null) current.chapterCurrentCard else current.currentCard) ?: return
        runRequest {
            val activeState = _state.value
            val scope = if (chapterPractice != null) StudyScope.CHAPTER else activeState.studyScope
            val chapter = chapterPractice ?: activeState.selectedChapter
            // The chapter id is sent only for chapter scope; the last argument is true only for
            // starred scope.
            val reviewed = api.review(card.id, outcome, chapter?.id.takeIf { scope == StudyScope.CHAPTER }, scope == StudyScope.STARRED)
            // A card answered "again" may come up again in this scope.
            if (outcome == "again") {
                // No-op when nothing has been seen yet in this scope.
                seenCardsByScope[scopeKey(scope, chapter)]?.remove(card.id)
            }
            // The reviewed card's id is passed only for "again"; otherwise null.
            val nextCard = nextFor(scope, chapter, card.id.takeIf { outcome == "again" })
            val counts = api.studyCounts()
            _state.update {
                // Only the card whose id matches the reviewed result is replaced; a null result
                // leaves the list unchanged.
                val updatedCards = it.cards.map { item -> reviewed?.takeIf { next -> next.id == item.id } ?: item }
                // Branch on the tab captured when review was called, so the result lands in the
                // chapter fields even if the tab changed while the request ran.
                if (chapterPractice != null) {
                    it.copy(
                        cards = updatedCards,
                        chapterCurrentCard = nextCard,
                        chapterRevealed = false,
                        due = counts.due,
                        starred = counts.starred,
                        connectReady = counts.connectReady,
                        message = null,
                    )
                } else {
                    it.copy(
                        cards = updatedCards,
                        currentCard = nextCard,
                        revealed = false,
                        due = counts.due,
                        starred = counts.starred,
                        connectReady = counts.connectReady,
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
        // Any unknown tab falls back to "requested".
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
        _state.update { it.copy(adminSearchQuery = query) }
        // Cancelling the pending job means only the last query in a burst reloads.
        adminSearchJob?.cancel()
        // Wait for typing to settle before reloading the list.
        adminSearchJob = viewModelScope.launch {
            delay(220)
            loadAdminWorkspace()
        }
    }

    fun uploadAdminRecording(item: RecordingCatalogItem, file: File) {
        viewModelScope.launch {
            _state.update { it.copy(adminLoading = true, recordingMessage = null) }
            runCatching {
                api.uploadAdminRecording(item.id, file)
            }.onSuccess {
                _state.update { state -> state.copy(recordingMessage = "Public audio saved") }
                // Drop every cached workspace before reloading, since the upload changes the
                // catalog.
                adminWorkspaceCache.clear()
                loadAdminWorkspace()
            }.onFailure { err ->
                _state.update { it.copy(errorMessage = err.message ?: "Recording upload failed", recordingMessage = null) }
            }
            // The file is deleted whether the upload succeeded or failed.
            file.delete()
            // Loading is cleared on both paths.
            _state.update { it.copy(adminLoading = false) }
        }
    }
}
