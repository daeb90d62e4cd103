// Sound made in code for the stand-ins: a voiced, speech-like signal that follows the pitch
// contours of Cantonese tones, and 16-bit mono WAV files of it (server audio, microphone, decoder).
package se.sydavex.tmtl.stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

object StandInAudio {
    const val RATE = 16_000
    private const val SYLLABLE_SECONDS = 0.30
    private const val GAP_SECONDS = 0.06

    /** Start and end pitch of tones 1-6 on the usual five-level scale (5 = highest). */
    private val contours = mapOf(1 to (5.0 to 5.0), 2 to (3.0 to 5.0), 3 to (3.0 to 3.0), 4 to (2.0 to 1.0), 5 to (2.0 to 3.0), 6 to (2.0 to 2.0))

    fun tones(jyutping: String): List<Int> =
        Regex("[a-z]+([1-6])").findAll(jyutping.lowercase()).map { it.groupValues[1].toInt() }.toList().ifEmpty { listOf(3) }

    /** Pitch in Hz at time [t] seconds into [speech]'s output for the same jyutping, or 0 in a gap. */
    fun pitchAt(jyutping: String, baseHz: Double, t: Double): Double {
        val step = SYLLABLE_SECONDS + GAP_SECONDS
        val tones = tones(jyutping)
        val index = (t / step).toInt()
        val within = t - index * step
        if (index >= tones.size || within >= SYLLABLE_SECONDS) return 0.0
        val (from, to) = contours.getValue(tones[index])
        val level = from + (to - from) * within / SYLLABLE_SECONDS
        return baseHz * 2.0.pow((level - 3.0) / 5.0)
    }

    fun speechSeconds(jyutping: String) = tones(jyutping).size * (SYLLABLE_SECONDS + GAP_SECONDS)

    /** One sample of the voiced signal: a fundamental with two harmonics, faded in and out per syllable. */
    fun speechSample(jyutping: String, baseHz: Double, index: Int, rate: Int, phase: DoubleArray): Float {
        val t = index.toDouble() / rate
        val hz = pitchAt(jyutping, baseHz, t)
        if (hz == 0.0) return 0f
        val within = t % (SYLLABLE_SECONDS + GAP_SECONDS)
        val fade = minOf(1.0, within / 0.02, (SYLLABLE_SECONDS - within) / 0.02)
        val envelope = 0.5 - 0.5 * cos(PI * fade.coerceIn(0.0, 1.0))
        phase[0] += 2 * PI * hz / rate
        val p = phase[0]
        return (0.25 * envelope * (sin(p) + 0.5 * sin(2 * p) + 0.25 * sin(3 * p))).toFloat()
    }

    fun speech(jyutping: String, baseHz: Double, rate: Int = RATE): FloatArray {
        val phase = DoubleArray(1)
        return FloatArray((speechSeconds(jyutping) * rate).toInt()) { speechSample(jyutping, baseHz, it, rate, phase) }
    }

    fun wav(samples: FloatArray, rate: Int = RATE): ByteArray {
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { data.putShort((it.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.capacity())
        return ByteArrayOutputStream().apply { write(header.array()); write(data.array()) }.toByteArray()
    }

    class Pcm(val rate: Int, val channels: Int, val bytes: ByteArray) {
        val durationMs get() = (bytes.size / 2L / channels * 1000 / rate).toInt()
    }

    /** Reads a PCM WAV file's format and data chunk; null for anything else. */
    fun readWav(bytes: ByteArray): Pcm? {
        if (bytes.size < 12 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var position = 12
        var rate = 0
        var channels = 0
        while (position + 8 <= bytes.size) {
            val id = String(bytes, position, 4)
            val size = buffer.getInt(position + 4)
            if (id == "fmt ") {
                channels = buffer.getShort(position + 10).toInt()
                rate = buffer.getInt(position + 12)
            }
            if (id == "data" && rate > 0) return Pcm(rate, channels, bytes.copyOfRange(position + 8, minOf(bytes.size, position + 8 + size)))
            position += 8 + size + (size and 1)
        }
        return null
    }

    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
