/*
 * Decodes the first audio track of a file with MediaExtractor and MediaCodec, then turns it into a
 * normalized pitch contour. analyze runs the decode loop and collects 16-bit samples as floats. It
 * then passes them through toMono, pitchFrames (which calls autocorrelate for each window) and
 * normalize, in that order. Any exception yields an empty list, and the finally block releases the
 * codec and extractor in every case.
 */
package se.sydavex.tmtl.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder
import kotlin.math.sqrt

object PitchAnalyzer {
  fun analyze(file: File): List<Float> {
    val extractor = MediaExtractor()
    var decoder: MediaCodec? = null
    return try {
      extractor.setDataSource(file.absolutePath)
      // Returning from here still runs the finally block, so the extractor is released.
      val audioIndex = (0 until extractor.trackCount).firstOrNull { index ->
        extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
      } ?: return emptyList()
      extractor.selectTrack(audioIndex)
      // Kept mutable because it is replaced by the decoder's output format when that changes, so
      // sample rate and channel count come from the decoded stream.
      var format = extractor.getTrackFormat(audioIndex)
      val mime = format.getString(MediaFormat.KEY_MIME) ?: return emptyList()
      decoder = MediaCodec.createDecoderByType(mime)
      decoder.configure(format, null, null, 0)
      decoder.start()

      val pcm = ArrayList<Float>()
      val info = MediaCodec.BufferInfo()
      var sawInput = false
      var sawOutput = false
      while (!sawOutput) {
        if (!sawInput) {
          val inputIndex = decoder.dequeueInputBuffer(10_000)
          if (inputIndex >= 0) {
            val inputBuffer = decoder.getInputBuffer(inputIndex)
            // A null input buffer is treated like the end of the data (size -1).
            val size = inputBuffer?.let { extractor.readSampleData(it, 0) } ?: -1
            if (size < 0) {
              decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              sawInput = true
            } else {
              decoder.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
              extractor.advance()
            }
          }
        }

        when (val outputIndex = decoder.dequeueOutputBuffer(info, 10_000)) {
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            format = decoder.outputFormat
          }
          MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
          else -> {
            if (outputIndex >= 0) {
              if (info.size > 0) {
                val outputBuffer = decoder.getOutputBuffer(outputIndex)
                if (outputBuffer != null) {
                  // Read as little-endian 16-bit samples scaled by 32768, so values fall from -1
                  // to just under 1; an odd trailing byte is skipped.
                  val shorts = outputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                  shorts.position(info.offset)
                  shorts.limit(info.offset + info.size)
                  while (shorts.remaining() >= 2) {
                    pcm.add(shorts.short / 32768f)
                  }
                }
              }
              // Released even when empty so the codec can reuse the buffer.
              decoder.releaseOutputBuffer(outputIndex, false)
              if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                sawOutput = true
              }
            }
          }
        }
      }

      // If this key is missing, the call throws and the catch returns an empty list.
      val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      val channels = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
      } else {
        1
      }
      normalize(pitchFrames(pcm.toMono(channels), sampleRate))
    } catch (_: Exception) {
      emptyList()
    } finally {
      // stop can throw if start was never reached; runCatching lets release still run.
      runCatching { decoder?.stop() }
      decoder?.release()
      extractor.release()
    }
  }

  /**
   * Averages the interleaved channel samples of each frame and drops a trailing partial frame,
   * e.g. 7 samples with 2 channels give 3 frames.
   */
  private fun List<Float>.toMono(channels: Int): FloatArray {
    val channelCount = maxOf(1, channels)
    val out = FloatArray(size / channelCount)
    for (frame in out.indices) {
      var sum = 0f
      for (channel in 0 until channelCount) {
        sum += this[frame * channelCount + channel]
      }
      out[frame] = sum / channelCount
    }
    return out
  }

  private fun pitchFrames(samples: FloatArray, sampleRate: Int): List<Float> {
    if (sampleRate <= 0 || samples.size < 1024) return emptyList()
    val windowSize = minOf(2048, samples.size)
    // E.g. at 44100 Hz with enough samples: window 2048, hop 1024, lags 88 to 630, which is
    // roughly 500 down to 70 Hz.
    val hop = maxOf(256, windowSize / 2)
    val minLag = maxOf(2, sampleRate / 500)
    val maxLag = minOf(windowSize - 2, sampleRate / 70)
    if (minLag >= maxLag) return emptyList()
    val frames = ArrayList<Float>()
    for (start in 0..(samples.size - windowSize) step hop) {
      // Windows without a strong period are dropped, so the frames are not evenly spaced in time.
      autocorrelate(samples, start, windowSize, sampleRate, minLag, maxLag)?.let(frames::add)
    }
    return frames
  }

  private fun autocorrelate(
    samples: FloatArray,
    start: Int,
    windowSize: Int,
    sampleRate: Int,
    minLag: Int,
    maxLag: Int,
  ): Float? {
    var bestLag = 0
    var bestCorrelation = 0.0
    for (lag in minLag..maxLag) {
      var dot = 0.0
      var leftPower = 0.0
      var rightPower = 0.0
      for (index in 0 until windowSize - lag) {
        val left = samples[start + index].toDouble()
        val right = samples[start + index + lag].toDouble()
        dot += left * right
        leftPower += left * left
        rightPower += right * right
      }
      // The floor prevents division by zero on a silent window, whose correlation then comes out
      // as 0.
      val denominator = sqrt((leftPower * rightPower).coerceAtLeast(1e-9))
      val correlation = dot / denominator
      if (correlation > bestCorrelation) {
        bestCorrelation = correlation
        bestLag = lag
      }
    }
    // Only a correlation above 0.45 counts; e.g. lag 200 at 44100 Hz gives 220.5 Hz.
    return if (bestCorrelation > 0.45 && bestLag > 0) sampleRate.toFloat() / bestLag else null
  }

  /**
   * Maps pitches to 0..1 between the 10th and 90th percentiles; e.g. with 10 values, low is
   * sorted[0] and high is sorted[8]. The range is at least 1 so that equal pitches don't divide by
   * zero.
   */
  private fun normalize(pitches: List<Float>): List<Float> {
    if (pitches.size < 2) return emptyList()
    val sorted = pitches.sorted()
    val low = sorted[(sorted.lastIndex * 0.1f).toInt()]
    val high = sorted[(sorted.lastIndex * 0.9f).toInt()]
    val range = (high - low).coerceAtLeast(1f)
    return pitches.map { ((it - low) / range).coerceIn(0f, 1f) }
  }
}
