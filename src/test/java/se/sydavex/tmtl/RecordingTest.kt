package se.sydavex.tmtl

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The level the microphone meter shows, or null while it is hidden. */
internal fun AppTest.meterLevel(): Float? = compose.onAllNodes(
    SemanticsMatcher("has a determinate level") {
        it.config.getOrElseNullable(SemanticsProperties.ProgressBarRangeInfo) { null }?.let { info -> info.range.endInclusive == 1f } == true
    },
    useUnmergedTree = true,
).fetchSemanticsNodes().firstOrNull()?.config?.get(SemanticsProperties.ProgressBarRangeInfo)?.current

/**
 * Records while the meter moves: until it has shown the voice and then four further readings
 * (the microphone delivers half a second at a time), so the take holds a whole phrase.
 */
internal fun AppTest.recordAPhrase() {
    tap("Start recording")
    shows("Stop recording")
    val readings = mutableListOf<Float>()
    compose.waitUntil(AppTest.TIMEOUT_MS) {
        meterLevel()?.let { if (readings.lastOrNull() != it) readings += it }
        val voiced = readings.indexOfFirst { it > 0.3f }
        voiced >= 0 && readings.size - voiced > 4
    }
    tap("Stop recording")
}

/** Jobs 10 and 12: a take recorded with the microphone, uploaded, played, charted and deleted. */
class RecordingTest : AppTest(account = "learner@tmtl.example") {
    @Test
    fun recordUploadPlayChartAndDelete() {
        // The user's "Allow" for the microphone.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val played = listenToTheSpeaker()
        openCard("hello")
        tap("Record your audio")
        shows("Stay silent while the microphone is checked…")
        shows("Microphone ready. Start recording, then say your answer.")
        recordAPhrase()
        // The quality report's guidance, then the upload with its capture metadata.
        shows("Recording ready. Capture checks passed; this is not a pronunciation score.")
        waitFor { store.uploads.size == 1 }
        val upload = store.uploads.single()
        assertEquals(1L to 1L, upload.userId to upload.cardId)
        assertTrue(upload.fileName.endsWith(".wav"))
        assertEquals("RIFF", String(store.fileAt(upload.url)!!.bytes, 0, 4))
        val metadata = upload.metadata!!
        assertEquals(16_000, metadata.getInt("sample_rate_hz"))
        assertEquals("usable", metadata.getJSONObject("quality").getString("status"))
        shows("Recording saved")
        // Job 12: the pitch contour of the take is drawn once its analysis is done.
        shows("Pitch of your take")
        compose.waitUntil(TIMEOUT_MS) { compose.onAllNodes(hasText("Analysing pitch…"), true).fetchSemanticsNodes().isEmpty() }
        assertTrue(compose.onAllNodes(hasText("No pitch contour is available for this take."), true).fetchSemanticsNodes().isEmpty())
        // Played back from the server's copy, and stopped.
        tap("Play your audio")
        heard(played, 1)
        assertArrayEquals(store.fileAt(upload.url)!!.bytes, played.single().second)
        tap("Stop")
        shows("Play your audio")
        compose.onNode(hasContentDescription("Delete your audio")).performClick()
        shows("Delete your audio?")
        tap("Delete")
        waitFor { store.uploads.isEmpty() }
        assertEquals(null, store.fileAt(upload.url))
        shows("Recording deleted")
        compose.waitUntil(TIMEOUT_MS) { compose.onAllNodes(hasText("Play your audio"), true).fetchSemanticsNodes().isEmpty() }
        shows("Play audio")
    }
}
