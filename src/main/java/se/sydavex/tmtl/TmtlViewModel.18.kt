package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import se.sydavex.tmtl.model.AdminWorkspace
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel(
    savedApiBase: String? = BuildConfig.DEFAULT_API_BASE,
) : ViewModel() {
    /**
     * A null or blank base falls back to the default, and the state below uses the same value.
     */
    private val api = TmtlApi(savedApiBase.orEmpty().ifBlank { BuildConfig.DEFAULT_API_BASE })
    private val _state = MutableStateFlow(AppState(apiBase = savedApiBase.orEmpty().ifBlank { BuildConfig.DEFAULT_API_BASE }))
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val adminWorkspaceCache = mutableMapOf<String, AdminWorkspace>()

    fun deleteRecording(card: Card) = runRequest {
        val updated = api.deleteRecording(card.id)
        _state.update { it.withUpdatedCard(updated).copy(notice = "Recording deleted") }
    }

    // Marks the state as loading, runs the block and stores any failure message as the error.
    private fun runRequest(block: suspend () -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, info = null, error = null) }
            runCatching { block() }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    _state.update { it.copy(error = e.message ?: "Something went wrong") }
                }
            if (currentCoroutineContext().isActive) {
                // The loading flag is shared, so with overlapping requests the first one to finish
                // clears it.
                _state.update { it.copy(loading = false) }
            }
        }
    }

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

    private fun loadAdminWorkspace() {
        val current = _state.value
        if (current.user?.isAdmin != true || !current.adminMode) return
        // Workspaces are cached per tab and trimmed query.
        val cacheKey = "${current.adminTab}\u0000${current.adminQuery.trim()}"
        adminWorkspaceCache[cacheKey]?.let { cached ->
            _state.update { it.withAdminWorkspace(cached) }
            // A cache hit makes no request, so loading, info and error stay as they are.
            return
        }
        runRequest {
            val next = api.adminWorkspace(
                current.adminTab,
                current.adminQuery,
            )
            // Keyed by tab and query read when the call was made, even if the state changes while
            // the request runs.
            adminWorkspaceCache[cacheKey] = next
            _state.update { it.withAdminWorkspace(next) }
        }
    }
}
