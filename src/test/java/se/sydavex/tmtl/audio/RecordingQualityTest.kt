/*
 * Checks RecordingQuality's assess, guidance, pitchEligible and syllables against takes built in
 * code as float arrays at 16 kHz: silence, a pure sine, a 150 Hz voice with overtones, or seeded
 * noise. Setup starts StandInServer, registers a token for user 1 in both the server store and the
 * device token store, and fetches the thresholds through TmtlApi, so every test uses the server's
 * config. The calibration evidence is computed once per test from one second of faint hiss. The
 * server is stopped after each test.
 */
package se.sydavex.tmtl.audio

import androidx.test.core.app.ApplicationProvider
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.sydavex.tmtl.data.SecureTokenStore
import se.sydavex.tmtl.network.TmtlApi
import se.sydavex.tmtl.stubs.DeviceStandIns
import se.sydavex.tmtl.stubs.StandInServer

/**
 * The capture check of one take at the recorder's 16 kHz, against the thresholds the server sends:
 * the report's status and flags, and the guidance the learner reads.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingQualityTest {
    private lateinit var config: RecordingQualityConfig
    /** The silent microphone check before the take: a faint hiss. */
    private lateinit var calibration: AcousticEvidence

    @Before
    fun setUp() {
        StandInServer.start()
        DeviceStandIns.install()
        val tokens = SecureTokenStore(ApplicationProvider.getApplicationContext())
        // The same token must be known to the server and stored on the device; otherwise the
        // config request returns null and checkNotNull fails setUp.
        StandInServer.store.tokens["signed-in-1"] = 1L
        tokens.put("signed-in-1")
        config = checkNotNull(runBlocking { TmtlApi(tokens).recordingQualityConfig() }) { "the server's thresholds were refused" }
        calibration = RecordingQuality.acousticEvidence(hiss(1.0, 0.002f), RATE, config)
    }

    @After
    fun tearDown() = StandInServer.stop()

    @Test
    fun voicedTakeIsUsable() {
        // 0.2 s of silence, then 1 s of voice at amplitude 0.3, for two syllables: no flag and no
        // uncertainty is raised.
        val report = RecordingQuality.assess(quiet(0.2) + voice(1.0, 0.3f), RATE, config, calibration, syllables = 2)
        assertEquals("usable", report.status)
        assertEquals(emptyList<String>(), report.flags + report.uncertainty)
        assertTrue(RecordingQuality.pitchEligible(report, config))
        assertEquals("Recording ready. Capture checks passed; this is not a pronunciation score.", RecordingQuality.guidance(report))
    }

    @Test
    fun faintTakeIsTooQuietWithNoSpeech() {
        // The same shape at amplitude 0.003, barely above the 0.002 hiss, raises both flags in
        // this order, and guidance joins their sentences in that same order.
        val report = RecordingQuality.assess(quiet(0.2) + voice(1.0, 0.003f), RATE, config, calibration, syllables = 2)
        assertEquals("rejected", report.status)
        assertEquals(listOf("too_quiet", "no_speech"), report.flags)
        assertEquals(
            "The recording was too quiet. Move slightly closer to the microphone and try again. No clear speech was detected. Try recording again.",
            RecordingQuality.guidance(report),
        )
    }

    @Test
    fun takeAtFullScaleIsClipped() {
        // A sine at amplitude 1 reaches full scale, and only the clipping flag is raised.
        val report = RecordingQuality.assess(quiet(0.2) + sine(1.0, 150.0, 1f), RATE, config, calibration, syllables = 2)
        assertEquals(listOf("clipped"), report.flags)
        assertEquals("The recording was too loud. Move slightly farther away and try again.", RecordingQuality.guidance(report))
    }

    @Test
    fun loudNoiseHasNoSpeech() {
        // Noise at 0.2 is loud enough to avoid too_quiet yet still gives no_speech.
        val report = RecordingQuality.assess(hiss(1.2, 0.2f), RATE, config, calibration, syllables = 2)
        assertEquals(listOf("no_speech"), report.flags)
        assertEquals("No clear speech was detected. Try recording again.", RecordingQuality.guidance(report))
    }

    @Test
    fun takeFarLongerThanItsSyllablesIsADurationOutlier() {
        // Two syllables allow at most 2 × 1.5 s + 2 s padding.
        val report = RecordingQuality.assess(voice(6.0, 0.3f), RATE, config, calibration, syllables = 2)
        // 6 s of voice against the 5 s ceiling gives exactly one flag, with no too_quiet or
        // no_speech.
        assertEquals(listOf("duration_outlier"), report.flags)
        assertEquals(
            "The recording length was unusual for this item. Say the whole answer once, then stop and try again.",
            RecordingQuality.guidance(report),
        )
    }

    @Test
    fun takeWithoutMicrophoneCheckIsUncertain() {
        // Without calibration the report is uncertain rather than rejected, with
        // calibration_missing as its only uncertainty.
        val report = RecordingQuality.assess(voice(1.0, 0.3f), RATE, config, calibration = null, syllables = 2)
        assertEquals("uncertain", report.status)
        assertEquals(listOf("calibration_missing"), report.uncertainty)
        // Guidance without a playback argument is the UNAVAILABLE constant; with playbackAvailable
        // = false it is the longer retry text asserted next.
        assertEquals(RecordingQuality.UNAVAILABLE, RecordingQuality.guidance(report))
        assertEquals(
            "Recording quality could not be checked reliably. Try recording again. No pitch or pronunciation judgement is available.",
            RecordingQuality.guidance(report, playbackAvailable = false),
        )
    }

    @Test
    fun thresholdsOlderThanTheirMaximumAgeAreNotUsed() {
        // The now argument overrides the clock: 301 000 ms after the config was loaded, which this
        // test treats as past its maximum age.
        val later = config.loadedAtMs + 301_000
        val report = RecordingQuality.assess(voice(1.0, 0.3f), RATE, config, calibration, syllables = 2, now = later)
        assertEquals(listOf("config_unavailable"), report.uncertainty)
    }

    @Test
    fun syllablesAreCountedByToneNumbers() {
        // Counts tone digits: three jyutping syllables give 3, and text without a tone number
        // still counts as 1.
        assertEquals(3, RecordingQuality.syllables("m4 goi1 saai3"))
        assertEquals(1, RecordingQuality.syllables("hello"))
    }

    private fun quiet(seconds: Double) = FloatArray((seconds * RATE).toInt())

    private fun sine(seconds: Double, hz: Double, amplitude: Float) =
        FloatArray((seconds * RATE).toInt()) { amplitude * sin(2 * PI * hz * it / RATE).toFloat() }

    /** A voice at 150 Hz with two overtones. */
    private fun voice(seconds: Double, amplitude: Float) = FloatArray((seconds * RATE).toInt()) {
        val phase = 2 * PI * 150.0 * it / RATE
        amplitude * (0.6 * sin(phase) + 0.3 * sin(2 * phase) + 0.1 * sin(3 * phase)).toFloat()
    }

    private fun hiss(seconds: Double, amplitude: Float): FloatArray {
        // The fixed seed 7 keeps every hiss take identical between runs, so the flags do not vary.
        val random = java.util.Random(7)
        return FloatArray((seconds * RATE).toInt()) { amplitude * (random.nextFloat() * 2 - 1) }
    }

    private companion object {
        const val RATE = 16_000
    }
}
