/*
 * Builds AppState values directly and checks three functions on them: backLayer, which names the
 * layer back should close, effectiveBottomNavTab, and stepBackFromCardDetail. The first test
 * starts with every layer open and removes them one at a time, so its assertions fix the priority
 * order from card detail down to NONE on the study tab.
 */
package se.sydavex.tmtl.model

import org.junit.Assert.assertEquals
import org.junit.Test

/** What back closes first, which bottom tab is lit, and how back steps through opened cards. */
class NavigationStateTest {
    private val chapter = Chapter(id = 3, name = "Saying hello", parentId = 1)
    private val hello = Card(id = 1, sourceText = "hello", translation = "你好", jyutping = "nei5 hou2")
    private val morning = Card(id = 2, sourceText = "good morning", translation = "早晨", jyutping = "zou2 san4")

    @Test
    fun backClosesTheTopmostLayerFirst() {
        val player = ChapterPlayerState(slug = "ordering-at-a-cafe", started = true)
        var state = AppState(selectedTab = NavTab.CHAPTERS, chapterPlayer = player, chapterPlayerVisible = true, detailCard = hello,
            chapterModes = chapter, chapterBrowserId = 1)
        assertEquals(BackLayer.CARD_DETAIL, state.backLayer())
        state = state.copy(detailCard = null)
        assertEquals(BackLayer.CHAPTER_PLAYER, state.backLayer())
        // An unstarted chapter player reports its landing layer instead.
        assertEquals(BackLayer.CHAPTER_PLAYER_LANDING, state.copy(chapterPlayer = player.copy(started = false)).backLayer())
        // With the player hidden and the cards tab selected, a player that still exists gives
        // CHAPTER_STUDY_RETURN.
        assertEquals(BackLayer.CHAPTER_STUDY_RETURN, state.copy(chapterPlayerVisible = false, selectedTab = NavTab.CARDS).backLayer())
        state = state.copy(chapterPlayer = null, chapterPractice = chapter)
        assertEquals(BackLayer.CHAPTER_PRACTICE, state.backLayer())
        state = state.copy(chapterPractice = null)
        assertEquals(BackLayer.CHAPTER_MODES, state.backLayer())
        // An empty list still counts as an open connect-words layer; only null closes it.
        state = state.copy(chapterModes = null, chapterConnectCards = emptyList())
        assertEquals(BackLayer.CONNECT_WORDS, state.backLayer())
        state = state.copy(chapterConnectCards = null)
        assertEquals(BackLayer.CHAPTER_BROWSER, state.backLayer())
        // With nothing open, the guide tab gives SECONDARY_TAB, while the study tab gives NONE.
        assertEquals(BackLayer.SECONDARY_TAB, AppState(selectedTab = NavTab.GUIDE).backLayer())
        assertEquals(BackLayer.NONE, AppState(selectedTab = NavTab.STUDY).backLayer())
    }

    @Test
    fun openCardKeepsTheTabItWasOpenedFromLit() {
        val detail = AppState(selectedTab = NavTab.CARDS, detailCard = hello, detailReturnTab = NavTab.STUDY)
        // While a card is open, detailReturnTab is lit even though CARDS is selected.
        assertEquals(NavTab.STUDY, detail.effectiveBottomNavTab())
        assertEquals(NavTab.CARDS, detail.copy(detailCard = null, detailReturnTab = null).effectiveBottomNavTab())
    }

    @Test
    fun backStepsThroughOpenedCardsThenReturnsToTheFirstTab() {
        val first = CardStats(hello, emptyList())
        val second = CardStats(morning, emptyList())
        val opened = AppState(selectedTab = NavTab.CARDS, detailCard = morning, detailStats = second, detailHistory = listOf(first),
            detailReturnTab = NavTab.STUDY)
        // Pops the history: the previous card and its stats come back, and the history shrinks to
        // empty.
        val back = opened.stepBackFromCardDetail()
        assertEquals(hello, back.detailCard)
        assertEquals(first, back.detailStats)
        assertEquals(emptyList<CardStats>(), back.detailHistory)
        assertEquals(NavTab.STUDY, back.effectiveBottomNavTab())
        // With the history empty, a further step closes the detail, selects the return tab and
        // then clears it.
        val closed = back.stepBackFromCardDetail()
        assertEquals(null, closed.detailCard)
        assertEquals(NavTab.STUDY, closed.selectedTab)
        assertEquals(null, closed.detailReturnTab)
    }
}
