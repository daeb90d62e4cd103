package se.sydavex.tmtl

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Test

/** Opens the card list from the drawer, as a user does. */
internal fun AppTest.openCards() {
    shows("Repetition", substring = true)
    compose.onNode(hasContentDescription("Menu")).performClick()
    tap("Cards")
    shows("Search cards")
}

/** Job 8: the card list, its search, and stars set and cleared on the server. */
class CardsTest : AppTest(account = "learner@tmtl.example") {
    private fun search(query: String) = compose.onNode(hasSetTextAction()).performTextReplacement(query)

    private fun starOf(cardText: String, description: String) =
        compose.onNode(hasContentDescription(description) and hasParent(hasText(cardText)))

    @Test
    fun browseAndSearchTheList() {
        openCards()
        shows("hello")
        shows("good morning")
        // Browsing down the list reaches its last card.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("It's a quarter past two."))
        shows("It's a quarter past two.")
        search("coffee")
        shows("An iced coffee, please.")
        shows("gaa3 fe1")
        compose.waitUntil(TIMEOUT_MS) { compose.onAllNodes(hasText("hello")).fetchSemanticsNodes().isEmpty() }
        // Cantonese and Jyutping match as well.
        search("奶茶")
        shows("milk tea")
        shows("I'd like a cup of hot milk tea.")
        search("ngo5 jiu3")
        shows("I'd like a cup of hot milk tea.")
        search("xylophone")
        shows("No cards match \"xylophone\".")
    }

    @Test
    fun starAndUnstarCards() {
        openCards()
        search("coffee")
        shows("coffee")
        starOf("coffee", "Star word").performClick()
        waitFor { 1L to 10L in store.stars }
        waitFor { starOf("coffee", "Unstar word").fetchSemanticsNodeOrNull() != null }
        search("hello")
        shows("hello")
        starOf("hello", "Unstar word").performClick()
        waitFor { 1L to 1L !in store.stars }
        waitFor { starOf("hello", "Star word").fetchSemanticsNodeOrNull() != null }
        assertTrue(1L to 9L in store.stars)
    }
}

private fun androidx.compose.ui.test.SemanticsNodeInteraction.fetchSemanticsNodeOrNull() =
    runCatching { fetchSemanticsNode() }.getOrNull()
