package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.BackLayer
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.NavTab
import se.sydavex.tmtl.model.backLayer
import se.sydavex.tmtl.model.stepBackFromCardDetail
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    private val api: TmtlApi,
    private val _state: MutableStateFlow<AppState>,
    val state: StateFlow<AppState>,
) : ViewModel() {

    fun openCard(cardId: Long) {
        runRequest {
            val stats = api.cardStats(cardId)
            // The return tab is recorded only when no detail is open yet, so after chained card
            // opens, closing the last one still returns to the tab the user started from.
            _state.update {
                it.copy(
                    detailCard = stats.card,
                    detailStats = stats,
                    // Opening a card from an open detail view keeps the previous one on the history stack
                    detailHistory = (if (it.detailStats != null && it.detailCard != null) it.detailHistory + it.detailStats else emptyList()),
                    cardDraft = null,
                    selectedTab = NavTab.CARDS,
                    detailReturnTab = if (it.detailStats != null && it.detailCard != null) it.detailReturnTab else it.selectedTab,
                    scanStatus = null,
                )
            }
        }
    }

    fun closeCardDetail() {
        _state.update { stepBackFromCardDetail(it) }
    }

    /**
     * Returns true when back was handled here; false means no in-app layer is open and the caller
     * should handle it.
     */
    fun navigateBack(): Boolean {
        val current = _state.value
        return when (backLayer(current)) {
            BackLayer.CARD_DETAIL -> { closeCardDetail(); true }
            BackLayer.CHAPTER_PLAYER -> { returnToGuidedChapter(); true }
            BackLayer.CHAPTER_PLAYER_LANDING -> { closeGuidedChapter(); true }
            BackLayer.CHAPTER_STUDY_RETURN -> { returnToChapterStudy(); true }
            BackLayer.CHAPTER_PRACTICE -> { closeChapterPractice(); true }
            BackLayer.CHAPTER_MODES -> { closeChapterModes(); true }
            BackLayer.CONNECT_WORDS -> { closeConnect(); true }
            BackLayer.CHAPTER_BROWSER -> {
                // Moves up one browser level; a root chapter or an id missing from the list gives
                // null, leaving the chapter browser.
                val parentId = current.chapters.firstOrNull { it.id == current.chapterBrowserId }?.parentId
                _state.update { it.copy(chapterBrowserId = parentId, scanStatus = null) }
                true
            }
            BackLayer.SECONDARY_TAB -> {
                // Back from any other tab goes to the home tab, which is RECORDINGS in admin mode
                // and STUDY otherwise.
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
        runRequest {
            // All three requests finish before the state changes, so if any of them throws, the
            // state keeps its old value. Cards and chapters are reloaded because the chapter links
            // may have changed.
            val updated = api.updateCard(card.id, sourceText, translation, jyutping, notes, examples, tags, chapterIds)
            val cards = api.cards()
            val chapters = api.chapters()
            _state.update {
                it.copy(
                    chapters = chapters,
                    cards = cards,
                    cardDraft = null,
                    currentCard = if (it.currentCard?.id == updated.id) updated else it.currentCard,
                    chapterCurrentCard = if (it.chapterCurrentCard?.id == updated.id) updated else it.chapterCurrentCard,
                    detailCard = updated,
                    detailStats = it.detailStats?.copy(card = updated),
                    scanStatus = "Card saved",
                )
            }
        }
    }

    fun uploadRecording(card: Card, file: File) {
        viewModelScope.launch {
            _state.update { it.copy(uploadingRecording = true, recordingStatus = null) }
            val result = runCatching { api.uploadRecording(card.id, file) }
            // The file is deleted whether or not the upload succeeded.
            file.delete()
            result
                .onSuccess { updated ->
                    _state.update {
                        it.copy(
                            currentCard = if (it.currentCard?.id == updated.id) updated else it.currentCard,
                            chapterCurrentCard = if (it.chapterCurrentCard?.id == updated.id) updated else it.chapterCurrentCard,
                            cards = it.cards.map { existing -> if (existing.id == updated.id) updated else existing },
                            detailCard = if (it.detailCard?.id == updated.id) updated else it.detailCard,
                            recordingStatus = if (updated.userRecordingUrl != null) "Recording saved" else "Recording uploaded, but no playback link was returned.",
                        )
                    }
                }
                .onFailure { _state.update { state -> state.copy(error = it.message ?: "Recording upload failed", recordingStatus = null) } }
            // This runs on both the success and failure paths, so the uploading flag is always
            // cleared.
            _state.update { it.copy(uploadingRecording = false) }
        }
    }

}
