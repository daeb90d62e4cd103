/*
 * Exercises GuidedProgressGuard and mergeGuidedProgress as plain JVM code, without Robolectric.
 * The guard hands out tickets per user and chapter. Invalidating a chapter makes its earlier
 * tickets stale, while a new ticket for it is current again. accept also remembers the highest
 * generation seen in each version. mergeGuidedProgress is given a version and a generation and
 * keeps only the inputs that match both.
 */
package se.sydavex.tmtl.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import se.sydavex.tmtl.model.GuidedChapterProgress

/** Which guided progress may be applied: current tickets, generations that do not go back, and the merge of server and local progress. */
class GuidedProgressTest {
    private val guard = GuidedProgressGuard()

    @Test
    fun ticketStaysCurrentUntilItsChapterIsInvalidated() {
        val cafe = guard.ticket(1, "cafe")
        val time = guard.ticket(1, "time")
        guard.invalidate(1, "cafe")
        assertFalse(guard.isCurrent(cafe))
        assertFalse(guard.accept(cafe, version = 1, generation = 1))
        assertTrue(guard.isCurrent(time))
        assertTrue(guard.isCurrent(guard.ticket(1, "cafe")))
    }

    @Test
    fun generationsNeverGoBackWithinAVersion() {
        val ticket = guard.ticket(1, "cafe")
        assertTrue(guard.accept(ticket, version = 1, generation = 2))
        // Accepting the same generation again is allowed; only a lower one is refused.
        assertTrue(guard.accept(ticket, version = 1, generation = 2))
        assertFalse(guard.accept(ticket, version = 1, generation = 1))
        assertFalse(guard.accept(ticket, version = 1, generation = -1))
        // A new version starts its own count, so generation 0 is accepted after generation 2 in
        // version 1.
        assertTrue(guard.accept(ticket, version = 2, generation = 0))
    }

    @Test
    fun matchingServerAndLocalProgressAreMerged() {
        val server = GuidedChapterProgress(1, generation = 4, status = "completed", currentActivityId = "a3",
            completedActivityIds = setOf("a1", "a2"), checkpoint = mapOf("a2" to mapOf("answer" to "server"), "a1" to mapOf("x" to "1")))
        val local = GuidedChapterProgress(1, generation = 4, status = "in_progress", currentActivityId = "a4",
            completedActivityIds = setOf("a3"), checkpoint = mapOf("a2" to mapOf("answer" to "local")))
        val merged = mergeGuidedProgress(1, 4, server, local)
        // Expected: the local record's position, server status, the union of completed ids, and
        // checkpoints merged by activity with the local entry winning on a clash (a2 keeps the
        // local answer, a1 comes from the server).
        assertEquals(local.copy(status = "completed", completedActivityIds = setOf("a1", "a2", "a3"),
            checkpoint = mapOf("a2" to mapOf("answer" to "local"), "a1" to mapOf("x" to "1"))), merged)
    }

    @Test
    fun progressOfAnotherGenerationOrVersionIsLeftOut() {
        val server = GuidedChapterProgress(1, generation = 5, currentActivityId = "a1", completedActivityIds = setOf("a0"))
        val staleLocal = GuidedChapterProgress(1, generation = 4, currentActivityId = "a9", completedActivityIds = setOf("a8"))
        assertEquals(server, mergeGuidedProgress(1, 5, server, staleLocal))
        assertEquals(staleLocal, mergeGuidedProgress(1, 4, server, staleLocal))
        assertNull(mergeGuidedProgress(2, 5, server, staleLocal))
    }
}
