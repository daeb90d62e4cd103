/*
 * Converts 16-bit samples to floats in -1..1, measures their RMS, and writes floats as a mono
 * 16-bit PCM WAV. The output is a 44-byte header followed by the samples, written in 4096-byte
 * chunks.
 */
package se.sydavex.tmtl.audio

import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * Minimal deterministic PCM16 WAV handling.
 */
internal object PcmAudio {
    const val MAX_SECONDS = 60
    const val SEPARATION_MS = 250L

    /**
     * Dividing by 32768 maps -32768 to -1.0 and 32767 to just below 1.0. count lets a partly
     * filled buffer be converted.
     */
    fun normalize(input: ShortArray, count: Int = input.size): FloatArray =
        FloatArray(count) { index -> input[index] / 32768f }

    fun rms(samples: FloatArray): Float {
        if (samples.isEmpty()) return 0f
        // Squares are summed in double to limit rounding over long recordings.
        var sum = 0.0
        for (sample in samples) {
            val value = sample.toDouble()
            sum += value * value
        }
        return sqrt(sum / samples.size).toFloat()
    }

    @Throws(IOException::class)
    fun writeWav(output: OutputStream, samples: FloatArray, sampleRate: Int) {
        val bytesPerSample = 2
        val channels = 1
        // Float samples are written as the standard 16-bit integer mono WAV representation.
        val pcmBytes = samples.size * bytesPerSample
        // The RIFF size is 36 plus the data bytes, that is 44 minus the 8 bytes of RIFF id and
        // size. For example, 16000 samples give 32000 data bytes and a size of 32036.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray())
            .putInt(36 + pcmBytes)
            .put("WAVEfmt ".toByteArray())
            .putInt(16)
            .putShort(1)
            .putShort(channels.toShort())
            .putInt(sampleRate)
            .putInt(sampleRate * channels * bytesPerSample)
            .putShort((channels * bytesPerSample).toShort())
            .putShort((bytesPerSample * 8).toShort())
            .put("data".toByteArray())
            .putInt(pcmBytes)
        output.write(header.array())
        val buffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
        for (value in samples) {
            // Flushes only when fewer than 2 bytes remain, so each full write carries 2048
            // samples.
            if (buffer.remaining() < bytesPerSample) {
                output.write(buffer.array(), 0, buffer.position()); buffer.clear()
            }
            // Clamp before scaling so an out-of-range float cannot wrap around into the opposite
            // half of the PCM range: 1.0 maps to exactly 32767.
            val clamped = value.coerceIn(-1f, 1f)
            // Negative values scale by 32768, so -1.0 maps to exactly -32768.
            val scaled = (clamped * if (clamped < 0f) 32768f else 32767f).toInt().toShort()
            buffer.putShort(scaled)
        }
        // Writes the final partial chunk, if any.
        if (buffer.position() > 0) output.write(buffer.array(), 0, buffer.position())
    }
}
