/*
 * Runs TmtlApi against StandInServer with a signed-in learner. setUp starts the server, registers
 * a token for the learner in both the server's store and SecureTokenStore, and builds the API over
 * that store. Tests then change server data and read what the API returns or throws. One test
 * swaps in its own OkHttpClient, whose interceptor answers every call with a 502 HTML page.
 */
package se.sydavex.tmtl.network

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.sydavex.tmtl.data.SecureTokenStore
import se.sydavex.tmtl.stubs.DeviceStandIns
import se.sydavex.tmtl.stubs.StandInServer

/** How TmtlApi reads the server's answers: card texts, conditional guided requests, conflicts and errors. */
@RunWith(RobolectricTestRunner::class)
class TmtlApiTest {
    private lateinit var tokens: SecureTokenStore
    private lateinit var api: TmtlApi
    /**
     * This is a getter, so each use reads the store of the server started in setUp.
     */
    private val store get() = StandInServer.store

    @Before
    fun setUp() {
        StandInServer.start()
        DeviceStandIns.install()
        tokens = SecureTokenStore(ApplicationProvider.getApplicationContext())
        val learner = store.user("learner@tmtl.example")
        store.tokens["signed-in-${learner.id}"] = learner.id
        tokens.put("signed-in-${learner.id}")
        api = TmtlApi(tokens)
    }

    @After
    fun tearDown() = StandInServer.stop()

    @Test
    fun cardTextsAreDecoded() = runBlocking {
        store.card(1).apply {
            sourceText = "Caf&eacute; &amp; tea"
            translation = "first line\\nsecond \\u00e9"
            examples = "CafÃ© au lait"
        }
        val card = api.cards().first { it.id == 1L }
        assertEquals("Café & tea", card.sourceText)
        assertEquals("first line\nsecond é", card.translation)
        assertEquals("Café au lait", card.examples)
        // A field the test did not touch comes through unchanged.
        assertEquals("nei5 hou2", card.jyutping)
    }

    @Test
    fun guidedSessionIsNotModifiedWhileItsEtagHolds() = runBlocking {
        val first = api.guidedV2Session("ordering-at-a-cafe")
        assertFalse(first.notModified)
        assertNotNull(first.chapter)
        // Sending the first etag back as ifNoneMatch yields notModified with no chapter and the
        // same etag.
        val again = api.guidedV2Session("ordering-at-a-cafe", ifNoneMatch = first.etag)
        assertTrue(again.notModified)
        assertNull(again.chapter)
        assertEquals(first.etag, again.etag)
    }

    @Test
    fun staleGenerationIsAProgressConflict() = runBlocking {
        val conflict = assertThrows(GuidedProgressConflictException::class.java) {
            // Generation 3 is refused as stale for version 1 and raised as
            // GuidedProgressConflictException; generation 0 then starts the chapter.
            runBlocking { api.startGuidedChapter("ordering-at-a-cafe", chapterVersion = 1, generation = 3) }
        }
        assertEquals("Chapter progress changed. Reopen the chapter to refresh.", conflict.message)
        val started = api.startGuidedChapter("ordering-at-a-cafe", chapterVersion = 1, generation = 0)
        assertEquals("in_progress", started?.status)
    }

    @Test
    fun serverErrorShowsTheMessageOfItsBody() {
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { api.invitation("0".repeat(64)) }
        }
        // Checks the exact class, since assertThrows also accepts subclasses.
        assertEquals(IllegalStateException::class.java, error.javaClass)
        assertEquals("This invitation was not found.", error.message)
    }

    @Test
    fun serverErrorWithoutAMessageShowsTheGenericText() {
        // The interceptor never calls proceed, so no request reaches the server, and the HTML body
        // holds no message the API can show.
        val gateway = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(502).message("Bad Gateway")
                .body("<html>Bad gateway</html>".toResponseBody("text/html".toMediaType())).build()
        }.build()
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { TmtlApi(tokens, gateway).me() }
        }
        // The generic text carries only the status code.
        assertEquals("Server error (502). The error was logged.", error.message)
    }
}
