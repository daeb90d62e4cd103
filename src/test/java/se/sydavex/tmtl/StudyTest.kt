package se.sydavex.tmtl

import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 7: study in each scope, reveal, rate and skip, with the counts following the server. */
class StudyTest : AppTest(account = "learner@tmtl.example") {
    private fun reviewsOf(cardId: Long) = store.reviews.filter { it.userId == 1L && it.cardId == cardId }.map { it.rating }

    @Test
    fun revealRateAndSkipInRepetitionScope() {
        // 29 new cards and card 1, due again: the new cards come first, in order.
        shows("Repetition · 30")
        shows("Starred · 2")
        shows("good morning")
        tap("Reveal")
        shows("早晨")
        tap("Known")
        waitFor { reviewsOf(2) == listOf("known") }
        shows("Repetition · 29")
        shows("thank you (for a service)")
        tap("Skip")
        shows("thank you (for a gift)")
        assertEquals(emptyList<String>(), reviewsOf(3))
        tap("Reveal")
        tap("Again")
        waitFor { reviewsOf(4) == listOf("again") }
        // "again" brings the card back after a minute, so it is not due right now either.
        shows("Repetition · 28")
    }

    @Test
    fun starredAllAndChapterScopes() {
        tap("Starred · 2")
        shows("hello")
        tap("Skip")
        shows("milk tea")
        tap("All")
        shows("hello")
        tap("Skip")
        shows("good morning")
        tap("Chapter")
        shows("Pick a chapter to study.")
        tap("Telling the time")
        shows("o'clock")
        tap("Reveal")
        tap("Known")
        waitFor { reviewsOf(23) == listOf("known") }
        shows("half past")
        shows("Repetition · 29")
    }
}
