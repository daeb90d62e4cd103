/*
 * Uses one GuidedStudyCache over the Robolectric context. Text payloads are kept by user, kind and
 * key with a revision and an optional etag; a lower revision, or different content at the same
 * revision, is refused. Audio files are kept by user, recording and revision and are returned only
 * while their SHA-256 still matches. activateUser drops the previous user's entries. put reports
 * whether the payload was stored, while cacheAudio and findAudio return null when the bytes do not
 * match.
 */
package se.sydavex.tmtl.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The offline guided cache: payloads kept by revision and hash, audio kept only while its hash holds, per user. */
@RunWith(RobolectricTestRunner::class)
class GuidedStudyCacheTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val cache = GuidedStudyCache(context)

    @Test
    fun storedStepIsServedWithItsRevisionAndEtag() {
        assertTrue(cache.put(7, "step", "cafe:current", 2, "\"e1\"", """{"step":1}"""))
        val record = assertFound(cache.load(7, "step", "cafe:current"))
        assertEquals(2, record.revision)
        assertEquals("\"e1\"", record.etag)
        assertEquals("""{"step":1}""", record.payload)
        // Another user id sees nothing under the same kind and key.
        assertNull(cache.load(9, "step", "cafe:current"))
    }

    @Test
    fun otherContentUnderTheSameRevisionIsNotStored() {
        cache.put(7, "resource", "item-1", 3, null, """{"text":"coffee"}""")
        assertFalse(cache.put(7, "resource", "item-1", 3, null, """{"text":"tampered"}"""))
        assertEquals("""{"text":"coffee"}""", cache.load(7, "resource", "item-1")?.payload)
    }

    @Test
    fun newerRevisionReplacesAndOlderIsRefused() {
        cache.put(7, "manifest", "cafe", 3, null, "v3")
        assertTrue(cache.put(7, "manifest", "cafe", 4, null, "v4"))
        assertFalse(cache.put(7, "manifest", "cafe", 2, null, "v2"))
        assertEquals("v4", cache.load(7, "manifest", "cafe")?.payload)
    }

    @Test
    fun audioIsKeptOnlyWhileItsHashHolds() {
        val bytes = ByteArray(4096) { (it * 7).toByte() }
        val source = File(context.cacheDir, "download.audio").apply { writeBytes(bytes) }
        // The expected hash is that of the bytes with the last one replaced by 1, so the file is
        // refused and null is returned.
        assertNull(cache.cacheAudio(7, "rec-1", 1, sha256(bytes.copyOf(4095) + 1), bytes.size.toLong(), source))
        val stored = assertFound(cache.cacheAudio(7, "rec-1", 1, sha256(bytes), bytes.size.toLong(), source))
        assertArrayEquals(bytes, assertFound(cache.findAudio(7, "rec-1", 1, sha256(bytes))).readBytes())
        // Overwriting the stored file's first byte changes its hash, so findAudio must report it
        // missing instead of serving it.
        File(stored.path).writeBytes(bytes.copyOf().also { it[0] = 99 })
        assertNull(cache.findAudio(7, "rec-1", 1, sha256(bytes)))
    }

    @Test
    fun switchingUserClearsThePreviousUsersCache() {
        val bytes = ByteArray(100) { it.toByte() }
        val source = File(context.cacheDir, "voice.audio").apply { writeBytes(bytes) }
        cache.activateUser(7)
        cache.put(7, "step", "cafe:current", 1, null, "seven")
        cache.put(7, "resource", "item-1", 1, null, "item")
        cache.cacheAudio(7, "rec-1", 1, sha256(bytes), 100, source)
        cache.put(9, "step", "cafe:current", 1, null, "nine")
        // The stats cover user 7 only: bytes 9 is the length of "seven" plus "item" (5 + 4), with
        // one step, one resource and the 100 audio bytes, while user 9's entry is not counted.
        assertEquals(GuidedCacheStats(bytes = 9, steps = 1, resources = 1, audioBytes = 100), cache.stats(7))

        cache.activateUser(9)
        assertEquals(9L, cache.activeUserId())
        assertNull(cache.load(7, "step", "cafe:current"))
        assertNull(cache.findAudio(7, "rec-1", 1, sha256(bytes)))
        assertEquals(GuidedCacheStats(), cache.stats(7))
        assertEquals("nine", cache.load(9, "step", "cafe:current")?.payload)
    }

    private fun <T> assertFound(value: T?): T {
        assertNotNull(value)
        return value!!
    }

    /**
     * Produces lower-case hex of the digest, the form in which the cache is given its expected
     * hashes.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
