/*
 * Saves one guided progress record with ChapterProgressStore and reads it back, showing that the
 * lookup key is the user id, chapter slug and chapter version together: changing any one of them
 * returns null. Clearing the same key removes the record.
 */
package se.sydavex.tmtl.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.sydavex.tmtl.model.GuidedChapterProgress

/** Guided progress kept on the device per user, chapter and chapter version. */
@RunWith(RobolectricTestRunner::class)
class ChapterProgressStoreTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own store object over
     * the application context.
     */
    private val store = ChapterProgressStore(ApplicationProvider.getApplicationContext())
    private val progress = GuidedChapterProgress(
        chapterVersion = 2, generation = 3, status = "in_progress", currentSectionId = "s1", currentActivityId = "a2",
        completedActivityIds = setOf("a1"), activityCursor = 4, checkpoint = mapOf("a2" to mapOf("choice" to "tea")),
        updatedAt = "2025-01-02T03:04:05+00:00",
    )

    @Test
    fun savedProgressLoadsBackForItsUserChapterAndVersion() {
        store.save(1, "ordering-at-a-cafe", progress)
        // The loaded record must equal the saved one field for field, checkpoint map included.
        assertEquals(progress, store.load(1, "ordering-at-a-cafe", 2))
        assertNull(store.load(1, "ordering-at-a-cafe", 3))
        assertNull(store.load(2, "ordering-at-a-cafe", 2))
        assertNull(store.load(1, "telling-the-time", 2))
    }

    @Test
    fun clearedProgressIsGone() {
        store.save(1, "ordering-at-a-cafe", progress)
        store.clear(1, "ordering-at-a-cafe", 2)
        assertNull(store.load(1, "ordering-at-a-cafe", 2))
    }
}
