package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import se.sydavex.tmtl.model.AdminWorkspace
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.Chapter
import se.sydavex.tmtl.model.NavTab
import se.sydavex.tmtl.model.RecordingCatalogItem
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel : ViewModel() {
    private val api = TmtlApi()
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val adminWorkspaceCache = mutableMapOf<String, AdminWorkspace>()

    fun sendFeedback(
        message: String,
        kind: String?,
        chapterId: Long?,
        cardId: Long?,
        context: Map<String, Any?>?,
    ) = runRequest {
        api.sendFeedback(message, kind, chapterId, cardId, context)
        _state.update { it.copy(feedbackMessage = "Feedback saved for later review.") }
    }

    fun requestRecording(card: Card) = runRequest {
        val updated = api.requestRecording(card.id)
        _state.update { it.withUpdatedCard(updated).copy(feedbackMessage = "Audio requested.") }
    }

    fun saveAdminComment(item: RecordingCatalogItem, kind: String, body: String) = runRequest {
        api.saveAdminComment(item.id, kind, body)
        // The kind is capitalised for display, so "note" shows "Note comment saved."
        _state.update { it.copy(feedbackMessage = "${kind.replaceFirstChar { ch -> ch.uppercase() }} comment saved.") }
        // Cleared before the reload so the workspace shown afterwards is not one cached before
        // this change.
        adminWorkspaceCache.clear()
        loadAdminWorkspace()
    }

    /**
     * Out-of-range indexes are clamped rather than rejected, so 5 becomes 2 and -1 becomes 0.
     */
    fun setDetailTab(index: Int) = _state.update { it.copy(detailTab = index.coerceIn(0, 2)) }

    fun deleteAdminRecording(recordingId: Long) = runRequest {
        api.deleteAdminRecording(recordingId)
        _state.update { it.copy(adminMessage = "Global recording removed") }
        adminWorkspaceCache.clear()
        loadAdminWorkspace()
    }

    /**
     * A null chapter opens the study-wide round; a chapter opens a round scoped to it on the
     * chapters tab.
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
                // Chapter detail and card state are cleared so the chapter tab shows the round
                // instead.
                current.copy(
                    selectedTab = NavTab.CHAPTERS,
                    chapterDetail = null,
                    chapterCards = null,
                    chapterCardsLoading = false,
                    chapterCardsError = null,
                    connectChapter = chapter,
                    chapterConnectCards = cards,
                    chapterConnectMatchedCardIds = emptySet(),
                    chapterConnectRoundSequence = current.chapterConnectRoundSequence + 1,
                )
            }
        }
    }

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
                // Matched ids form a set, so matching the same card twice changes nothing.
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
}
