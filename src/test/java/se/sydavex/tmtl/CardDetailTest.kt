package se.sydavex.tmtl

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

/** Opens the card showing [text] from the card list. */
internal fun AppTest.openCard(text: String) {
    openCards()
    tap(text)
    shows("Card ID", substring = true)
}

internal fun AppTest.back() {
    compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    compose.waitForIdle()
}

/** Every text on the screen in drawing order, one entry per Text. */
internal fun AppTest.screenTexts(): List<String> {
    fun walk(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::walk)
    return walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

/** Job 9: a card's detail, its tabs, stats, private note, related cards and audio request. */
class CardDetailTest : AppTest(account = "learner@tmtl.example") {
    @Test
    fun tabsStatsAndPrivateNote() {
        openCard("hello")
        // The Card tab comes first, with the admin's public comment and the stats of the one seeded review.
        shows("你好")
        shows("Tone 5 starts low and rises gently.")
        compose.waitUntil(TIMEOUT_MS) { screenTexts().windowed(6).contains(listOf("1", "Studied", "1", "Known", "0", "Practice")) }
        tap("History")
        shows("known")
        tap("Card")
        tap("Add a private comment for your future self.")
        shows("Private notes")
        compose.onNode(hasSetTextAction()).performTextReplacement("Rises like a question.")
        tap("Save")
        waitFor { store.notes[1L to 1L] == "Rises like a question." }
        shows("Rises like a question.")
        shows("Card saved")
    }

    @Test
    fun relatedCardsAndAudioRequest() {
        openCard("hello")
        tap("Related")
        shows("Sentences using this card")
        tap("How are you?")
        shows("Words in this sentence")
        tap("Card")
        shows("你好嗎？")
        // This sentence's audio was requested before.
        shows("Audio requested")
        back()
        shows("Sentences using this card")
        back()
        shows("Search cards")
        tap("good morning")
        tap("Request audio")
        waitFor { 1L to 2L in store.recordingRequests }
        shows("Audio requested")
    }
}
