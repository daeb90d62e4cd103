package se.sydavex.tmtl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.Chapter
import se.sydavex.tmtl.model.forChapter
import se.sydavex.tmtl.network.TmtlApi

class TmtlViewModel : ViewModel() {
    private val api = TmtlApi()
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state

    fun browseChapter(chapter: Chapter?) {
        // Looked up before the state update, from the chapter list as it is now.
        val summary = chapter?.let {
            _state.value.guidedChapterSummaries.forChapter(it, _state.value.chapters)
        }
        // Browsing, including passing null to leave a chapter, always clears the message and the
        // chapter player.
        _state.update { it.copy(selectedChapterId = chapter?.id, message = null, chapterPlayer = null) }
        if (chapter != null && _state.value.cards.isEmpty()) loadCards()
        if (summary != null) {
            val cached = _state.value.guidedChapterDetails[summary.slug]
            // Fetch the guided chapter only when it is missing or outdated.
            if (cached == null || cached.version != summary.version) {
                viewModelScope.launch {
                    // A failed fetch is dropped without a message and leaves the cache unchanged,
                    // so the next browse of this chapter tries again.
                    runCatching {
                        // A missing user counts as non-admin.
                        api.guidedChapter(summary.slug, _state.value.user?.isAdmin == true)
                    }.onSuccess { guided ->
                        _state.update {
                            it.copy(guidedChapterDetails = it.guidedChapterDetails + (guided.slug to guided))
                        }
                        // Cards are reloaded after every successful fetch, even when they were
                        // just loaded above.
                        loadCards()
                    }
                }
            }
        }
    }

    fun toggleChapterStarFilter() {
        _state.update { it.copy(chapterListStarredOnly = !it.chapterListStarredOnly) }
    }

    fun starAllChapter(chapter: Chapter) {
        // In admin mode this does nothing and shows no message.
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

    fun toggleChapterPin(chapter: Chapter) {
        runRequest {
            // The new pin state is the opposite of the passed chapter's flag, not the stored one.
            api.updateChapter(chapter.id, !chapter.isPinned)
            _state.update { it.copy(chapters = api.chapters()) }
        }
    }
}
