package se.sydavex.tmtl.audio

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.sydavex.tmtl.stubs.DeviceStandIns

/**
 * The tone chart's contour of a take written as the recorder writes it (PcmAudio.writeWav) and
 * decoded through the device's decoder. Windows are 2048 samples with a hop of 1024; at 8 kHz the
 * analyser hears 70–114 Hz periods only once per window, so each tone has one pitch.
 */
@RunWith(RobolectricTestRunner::class)
class PitchAnalyzerTest {
    @Before
    fun setUp() = DeviceStandIns.install()

    @Test
    fun risingTonesGiveARisingContour() {
        // 80, 100 and 125 Hz, 8192 samples each: 23 windows, 0–6 in the first tone, 8–14 in the second, 16–22 in the third.
        val contour = PitchAnalyzer.analyze(wav("steps", tone(80.0) + tone(100.0) + tone(125.0)))
        assertEquals(23, contour.size)
        (0..6).forEach { assertEquals(0f, contour[it], 0.02f) }
        // 100 Hz lies 20/45 of the way from 80 to 125 Hz.
        (8..14).forEach { assertEquals(20f / 45f, contour[it], 0.02f) }
        (16..22).forEach { assertEquals(1f, contour[it], 0.02f) }
    }

    @Test
    fun steadyToneGivesAFlatContour() {
        val contour = PitchAnalyzer.analyze(wav("steady", tone(100.0, 2 * SEGMENT)))
        assertEquals(15, contour.size)
        contour.forEach { assertEquals(0f, it, 0.001f) }
    }

    @Test
    fun silenceGivesNoContour() {
        assertEquals(emptyList<Float>(), PitchAnalyzer.analyze(wav("silence", FloatArray(3 * SEGMENT))))
    }

    private fun tone(hz: Double, size: Int = SEGMENT) = FloatArray(size) { 0.5f * sin(2 * PI * hz * it / RATE).toFloat() }

    private fun wav(name: String, samples: FloatArray): File {
        val context = ApplicationProvider.getApplicationContext<Context>()
        return File(context.cacheDir, "$name.wav").also { file -> file.outputStream().use { PcmAudio.writeWav(it, samples, RATE) } }
    }

    private companion object {
        const val RATE = 8_000
        const val SEGMENT = 8_192
    }
}
