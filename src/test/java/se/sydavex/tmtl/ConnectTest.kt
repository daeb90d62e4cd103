package se.sydavex.tmtl

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import org.junit.Test

/** Job 13: a Connect round from the study screen, its pairs, a new round, learning a word, leaving. */
class ConnectTest : AppTest(account = "learner@tmtl.example") {
    /** Learn beside the [row]th word of the round (server order). */
    private fun learn(row: Int) {
        compose.waitUntil(TIMEOUT_MS) { compose.onAllNodes(hasContentDescription("Learn")).fetchSemanticsNodes().size > row }
        compose.onAllNodes(hasContentDescription("Learn"))[row].performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Taps a word or meaning itself (not the buttons beside a word), scrolled into view. */
    private fun tapWord(text: String) {
        shows(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun matchPairsLearnAWordAndPlayANewRound() {
        // 15 words on the path, none connected yet; a round takes the first five.
        tap("Connect words · 15")
        tapWord("nei5 hou2")
        tapWord("goodbye")
        shows("Not a pair. Try another meaning.")
        // Learning a word mid-round opens its card; back returns to the round.
        learn(0)
        shows("Card ID 1")
        Espresso.pressBack()
        shows("Tap a Cantonese word, then its English meaning.")
        listOf(
            "nei5 hou2" to "hello", "zou2 san4" to "good morning", "m4 goi1" to "thank you (for a service)",
            "do1 ze6" to "thank you (for a gift)", "baai1 baai3" to "goodbye",
        ).forEach { (word, meaning) ->
            tapWord(word)
            tapWord(meaning)
        }
        shows("Round complete.")
        // The finished round's word list opens a word's card as well.
        learn(1)
        shows("Card ID 2")
        Espresso.pressBack()
        tap("Next round")
        waitFor { store.connected == (1L..5L).map { 1L to it }.toSet() }
        shows("naai5 caa4")
        tap("Leave")
        shows("Connect words · 10")
    }
}
