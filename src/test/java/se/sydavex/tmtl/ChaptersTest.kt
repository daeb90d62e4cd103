package se.sydavex.tmtl

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.espresso.Espresso
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 14: the chapter tree, its starred filter, star all, pins, the chapter modes and reload. */
class ChaptersTest : AppTest(account = "learner@tmtl.example") {
    /** Scrolls the chapter list to the item showing [text]; fails when the list has no such item. */
    private fun scrollTo(text: String) {
        compose.waitUntil(TIMEOUT_MS) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0).performScrollToNode(hasText(text))
    }

    /** Waits for [matcher] on the card of the chapter [name], scrolling again while a reload resets the list. */
    private fun findIn(name: String, matcher: SemanticsMatcher) = (matcher and hasAnyAncestor(hasText(name))).also { inChapter ->
        compose.waitUntil(TIMEOUT_MS) { runCatching { scrollTo(name) }; compose.onAllNodes(inChapter).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun tapIn(name: String, matcher: SemanticsMatcher) = tap(findIn(name, matcher))

    /** Taps a chapter by its name, so the click lands on the card and not on one of its buttons. */
    private fun open(name: String) {
        scrollTo(name)
        shows(name).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun browseTheTreeAndFilterStarred() {
        tap("Chapters")
        shows("8 cards · 1 starred · 2 sections")
        open("Greetings")
        open("Saying hello")
        shows("nei5 hou2")
        shows("zou2 san4")
        tap("Sentences")
        shows("How are you?")
        Espresso.pressBack()
        shows("Thanks and goodbyes")
        Espresso.pressBack()
        scrollTo("Telling the time")
        // Only chapters with a starred card stay: cards 1 (Greetings) and 9 (Ordering at a café).
        tap(hasContentDescription("Show starred chapters only"))
        shows("Starred chapters")
        scrollTo("Ordering at a café")
        assertTrue(runCatching { scrollTo("Telling the time") }.isFailure)
        tap(hasContentDescription("Show all chapters"))
        scrollTo("Telling the time")
    }

    @Test
    fun starAllPinAndReload() {
        val time = (23L..30L).map { 1L to it }
        tap("Chapters")
        tapIn("Telling the time", hasText("Star all") and hasClickAction())
        shows("Star all words?")
        tap(hasText("Star all") and hasAnyAncestor(isDialog()))
        waitFor { store.stars.containsAll(time) }
        shows("All words in Telling the time are starred.")
        shows("8 cards · 8 starred", substring = true)
        tapIn("Telling the time", hasContentDescription("Pin chapter"))
        waitFor { store.pins == setOf(1L to 5L) }
        tapIn("Telling the time", hasContentDescription("Unpin chapter"))
        waitFor { store.pins.isEmpty() }
        // Reload is skipped while the unpin still loads.
        findIn("Telling the time", hasContentDescription("Pin chapter"))
        // Pinned elsewhere; the reload shows it.
        store.pins += 1L to 1L
        tap(hasContentDescription("Reload chapters"))
        findIn("Greetings", hasContentDescription("Unpin chapter"))
    }

    @Test
    fun chapterModesPracticeReturnAndAbandon() {
        tap("Chapters")
        tapIn("Telling the time", hasText("Study") and hasClickAction())
        shows("Guided study")
        tap("Practise")
        shows("o'clock")
        tap("Reveal")
        tap("Known")
        waitFor { store.reviews.any { it.userId == 1L && it.cardId == 23L && it.rating == "known" } }
        shows("half past")
        // Another tab and back returns to the practice; back on the practice abandons it.
        tap("Study")
        shows("Repetition", substring = true)
        Espresso.pressBack()
        shows("half past")
        Espresso.pressBack()
        scrollTo("Telling the time")
        shows("8 cards · 0 starred · guided")
        // The chapter's own Connect round, left again.
        tapIn("Telling the time", hasText("Study") and hasClickAction())
        tap("Connect words")
        shows("dim2")
        tap("Leave")
        tapIn("Telling the time", hasText("Study") and hasClickAction())
        tap("Study its cards")
        shows("Repetition", substring = true)
        // Half past was seen in the practice, which shares the chapter's seen cards.
        shows("now")
    }
}
