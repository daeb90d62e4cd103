/*
 * Screens a recorded answer for capture problems before it is used for any pitch or pronunciation
 * feedback. validate turns a versioned threshold map into a config. assess runs acousticEvidence
 * on the samples and compares the results with that config, with an expected duration window and
 * with a silent microphone-check recording, then reports rejected, uncertain or usable.
 * pitchEligible re-checks a report against the same config, and guidance turns a report into user
 * text. A config older than config_max_age_seconds makes assess return uncertain, so callers must
 * validate a fresh one.
 */
package se.sydavex.tmtl.audio

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.round
import kotlin.math.sqrt

object RecordingQuality {
  const val INSTRUCTION = "Use headphones or lower the speaker volume. Stay silent during the microphone check, then say your answer after starting."
  const val UNAVAILABLE = "Recording quality could not be checked reliably. You can play your recording or try again. No pitch or pronunciation judgement is available."

  /**
   * Allowed range for each threshold; validate accepts a map only if it has exactly these keys and
   * every value lies inside its range.
   */
  val bounds = linkedMapOf(
    "near_rail" to 0.900..1.000,
    "clipped_fraction" to 0.0001..0.100,
    "quiet_rms" to 0.0001..0.100,
    "speech_rms" to 0.0001..0.200,
    "voiced_correlation" to 0.300..0.990,
    "min_voice_hz" to 40.0..200.0,
    "max_voice_hz" to 300.0..1200.0,
    "max_zero_crossing" to 0.010..0.500,
    "analysis_rate_hz" to 4_000.0..16_000.0,
    "frame_ms" to 30.0..100.0,
    "hop_ms" to 10.0..100.0,
    "min_speech_seconds" to 0.030..2.000,
    "min_speech_fraction" to 0.001..0.500,
    "calibration_seconds" to 0.500..3.000,
    "background_voice_fraction" to 0.050..1.000,
    "background_rms_ratio" to 0.100..2.000,
    "duration_min_seconds" to 0.050..2.000,
    "duration_max_seconds" to 5.000..60.000,
    "duration_min_per_syllable" to 0.010..0.500,
    "duration_max_per_syllable" to 0.500..5.000,
    "duration_padding_seconds" to 0.500..10.000,
    "reference_min_ratio" to 0.050..1.000,
    "reference_max_ratio" to 1.000..10.000,
    "config_max_age_seconds" to 30.0..300.0
  )

  /**
   * Keyed by the flag names assess emits; warnings such as calibration_missing have no entry, so
   * guidance skips them.
   */
  val messages = mapOf(
    "too_quiet" to "The recording was too quiet. Move slightly closer to the microphone and try again.",
    "clipped" to "The recording was too loud. Move slightly farther away and try again.",
    "background_speech" to "Another voice may be interfering with the recording. Try again in a quieter place.",
    "no_speech" to "No clear speech was detected. Try recording again.",
    "reference_leakage" to "The reference audio may have been captured by the microphone. Try headphones or lower the speaker volume.",
    "duration_outlier" to "The recording length was unusual for this item. Say the whole answer once, then stop and try again."
  )

  /**
   * Any failure returns null without a reason. For example hop_ms 50 with frame_ms 40 passes the
   * range checks but fails the cross-check below; toMap stores a new map, so later edits to the
   * caller's map do not reach the config.
   */
  fun validate(version: Int, revision: String, values: Map<String, Double>, now: Long = System.currentTimeMillis()): RecordingQualityConfig? {
    if (version != 1 || !revision.matches(Regex("[a-zA-Z0-9._-]{1,80}"))) return null
    if (values.keys != bounds.keys) return null
    for ((key, range) in bounds) {
      val value = values[key]
      if (value == null || !value.isFinite() || value !in range) return null
    }
    if (values.getValue("hop_ms") > values.getValue("frame_ms")) return null
    if (values.getValue("quiet_rms") > values.getValue("speech_rms")) return null
    if (values.getValue("min_voice_hz") >= values.getValue("max_voice_hz")) return null
    if (values.getValue("duration_min_seconds") >= values.getValue("duration_max_seconds")) return null
    return RecordingQualityConfig(revision, values.toMap(), now)
  }

  fun acousticEvidence(samples: FloatArray, rate: Int, config: RecordingQualityConfig): AcousticEvidence {
    // Decimate towards the analysis rate, then judge voicing frame by frame via zero crossings and autocorrelation.
    val decimation = maxOf(1, floor(rate / config.get("analysis_rate_hz")).toInt())
    // With rate 44100 and analysis_rate_hz 16000, decimation is 2 and effective is 22050, so
    // frame_ms 30 gives 661 samples and hop_ms 10 gives 220.
    val effective = rate.toDouble() / decimation
    val frame = floor(config.get("frame_ms") * effective / 1000.0).toInt()
    val hop = maxOf(1, floor(config.get("hop_ms") * effective / 1000.0).toInt())
    // The shortest lag comes from the highest voice pitch and the longest from the lowest; maxLag
    // is capped at frame - 2 so each lag keeps at least two overlapping samples. If maxLag falls
    // below minLag, the range is empty, the correlation becomes 0.0 and no frame counts as voiced.
    val minLag = maxOf(2, floor(effective / config.get("max_voice_hz")).toInt())
    val maxLag = minOf(frame - 2, floor(effective / config.get("min_voice_hz")).toInt())
    var energy = 0.0; var clipped = 0; var invalid = false
    for (sample in samples) {
      // A non-finite or out-of-range sample marks the whole recording invalid and adds no energy,
      // but it still counts in the denominators below.
      if (!sample.isFinite() || abs(sample) > 1.01f) {
        invalid = true
      } else {
        energy += sample.toDouble() * sample
        if (abs(sample) >= config.get("near_rail")) clipped += 1
      }
    }
    val centered = FloatArray(frame); var voicedFrames = 0; var voicedSamples = 0; var total = 0; var start = 0
    // start counts decimated samples and is multiplied back by decimation for indexing; a trailing
    // partial frame is ignored.
    while (start + frame <= samples.size / decimation) {
      var sum = 0.0
      for (i in 0 until frame) sum += samples[(start + i) * decimation]
      val mean = sum / frame
      var power = 0.0; var crossings = 0
      for (i in 0 until frame) {
        // Removing the frame mean keeps a DC offset from suppressing crossings or inflating the
        // correlation.
        centered[i] = (samples[(start + i) * decimation] - mean).toFloat()
        power += centered[i].toDouble() * centered[i]
        if (i > 0 && (centered[i] >= 0) != (centered[i - 1] >= 0)) crossings += 1
      }
      total += 1
      val frameRms = sqrt(power / frame)
      // The crossing rate is per sample, so a limit of 0.1 allows one sign change per ten samples.
      var voiced = frameRms >= config.get("speech_rms") && crossings.toDouble() / frame <= config.get("max_zero_crossing")
      if (voiced) {
        val bestCorrelation = (minLag..maxLag).maxOfOrNull { candidate ->
          var numerator = 0.0; var left = 0.0; var right = 0.0
          for (i in 0 until frame - candidate) {
            val a = centered[i].toDouble(); val b = centered[i + candidate].toDouble()
            numerator += a * b; left += a * a; right += b * b
          }
          // Normalised correlation in the range -1 to 1; if either side has zero energy, the
          // divisor becomes 1 and the result is 0.
          numerator / sqrt((left * right).takeIf { it > 0.0 } ?: 1.0)
        } ?: 0.0
        voiced = bestCorrelation >= config.get("voiced_correlation")
      }
      // Each voiced frame adds one hop, so voicedSeconds approximates voiced time by frame spacing
      // at the effective rate.
      if (voiced) { voicedFrames += 1; voicedSamples += hop }
      start += hop
    }
    // The rms and clipped fraction use every original sample, while the voiced fraction counts
    // frames; maxOf(1, …) makes empty input yield zeros instead of NaN.
    return AcousticEvidence(
      sqrt(energy / maxOf(1, samples.size)), clipped.toDouble() / maxOf(1, samples.size),
      voicedFrames.toDouble() / maxOf(1, total), voicedSamples / effective,
      samples.size / rate.toDouble(), invalid
    )
  }

  fun assess(samples: FloatArray, rate: Int, config: RecordingQualityConfig?, calibration: AcousticEvidence?,
             syllables: Int = 1, referenceSeconds: Double? = null, now: Long = System.currentTimeMillis()): RecordingQualityReport {
    // A missing config, a load time in the future, or an expired config all yield uncertain with
    // config_unavailable.
    if (config == null || now < config.loadedAtMs || now - config.loadedAtMs > config.get("config_max_age_seconds") * 1000) {
      return RecordingQualityReport(config?.revision, "uncertain", emptyList(), listOf("config_unavailable"))
    }
    if (rate !in 8_000..192_000 || samples.size > rate * PcmAudio.MAX_SECONDS) {
      return RecordingQualityReport(config.revision, "uncertain", emptyList(), listOf("invalid_pcm"))
    }
    val evidence = acousticEvidence(samples, rate, config)
    if (evidence.invalid) return RecordingQualityReport(config.revision, "uncertain", emptyList(), listOf("invalid_pcm"))
    // Duration window example: reference 2.0 s with ratios 0.5 and 3, padding 1.0, min 0.3 and max
    // 20 gives min = max(0.3, 1.0) = 1.0 and max = min(20, 6.0 + 1.0) = 7.0. Without a usable
    // reference, syllable counts scale the per-syllable limits, and padding widens only the upper
    // bound.
    val count = syllables.coerceIn(1, 200)
    val reference = referenceSeconds?.takeIf { it.isFinite() && it > 0 }
    val min = maxOf(config.get("duration_min_seconds"), reference?.times(config.get("reference_min_ratio")) ?: count * config.get("duration_min_per_syllable"))
    val max = minOf(config.get("duration_max_seconds"), (reference?.times(config.get("reference_max_ratio")) ?: count * config.get("duration_max_per_syllable")) + config.get("duration_padding_seconds"))
    val flags = mutableListOf<String>(); val warnings = mutableListOf<String>()
    if (evidence.rms < config.get("quiet_rms")) flags += "too_quiet"
    if (evidence.clippedFraction >= config.get("clipped_fraction")) flags += "clipped"
    if (evidence.voicedSeconds < config.get("min_speech_seconds") || evidence.voicedFraction < config.get("min_speech_fraction")) flags += "no_speech"
    if (evidence.durationSeconds < min || evidence.durationSeconds > max) flags += "duration_outlier"
    // A calibration shorter than 90% of calibration_seconds only adds a warning. Otherwise, with
    // ratio 0.5 and answer rms 0.04, a calibration that is voiced enough and has rms 0.03 (≥ 0.02)
    // flags background speech.
    if (calibration == null || calibration.invalid || calibration.durationSeconds < config.get("calibration_seconds") * .9) warnings += "calibration_missing"
    else if (calibration.voicedFraction >= config.get("background_voice_fraction") && calibration.rms >= evidence.rms * config.get("background_rms_ratio")) flags += "background_speech"
    val metrics = mapOf("rms" to evidence.rms, "clipped_fraction" to evidence.clippedFraction, "voiced_fraction" to evidence.voicedFraction,
      "voiced_seconds" to evidence.voicedSeconds, "duration_seconds" to evidence.durationSeconds)
    fun rounded(value: Double) = round(value * 1_000_000) / 1_000_000
    // Flags outrank warnings, so a report with both is rejected.
    return RecordingQualityReport(config.revision, when {
      flags.isNotEmpty() -> "rejected"
      warnings.isNotEmpty() -> "uncertain"
      else -> "usable"
    }, flags, warnings, metrics.mapValues { rounded(it.value) })
  }

  /**
   * Requires the report's revision to match this config and its metrics to have exactly the five
   * keys assess writes. The values are then re-tested against thresholds, and voiced_seconds may
   * not exceed duration_seconds; duration is checked only against the global limits, not the
   * per-item window.
   */
  fun pitchEligible(report: RecordingQualityReport?, config: RecordingQualityConfig?): Boolean {
    if (config == null || report == null || report.revision != config.revision || report.status != "usable" ||
      report.flags.isNotEmpty() || report.uncertainty.isNotEmpty() ||
      report.metrics.keys != setOf("rms", "clipped_fraction", "voiced_fraction", "voiced_seconds", "duration_seconds")) return false
    val m = report.metrics
    return m.values.all { it.isFinite() } && m.getValue("rms") >= config.get("quiet_rms") && m.getValue("rms") <= 1.0 &&
      m.getValue("clipped_fraction") >= 0.0 && m.getValue("clipped_fraction") < config.get("clipped_fraction") &&
      m.getValue("voiced_fraction") in config.get("min_speech_fraction")..1.0 &&
      m.getValue("voiced_seconds") in config.get("min_speech_seconds")..m.getValue("duration_seconds") &&
      m.getValue("duration_seconds") in config.get("duration_min_seconds")..config.get("duration_max_seconds")
  }

  /**
   * With no report, the unavailable text is returned, and its playback suggestion is swapped for a
   * retry suggestion when playback is absent. Uncertain reports append that text after any flag
   * messages.
   */
  fun guidance(report: RecordingQualityReport?, playbackAvailable: Boolean = true): String {
    if (report == null) return if (playbackAvailable) UNAVAILABLE else UNAVAILABLE.replace("You can play your recording or try again", "Try recording again")
    if (report.uncertainty.isNotEmpty()) return (report.flags.mapNotNull { messages[it] } + guidance(null, playbackAvailable)).joinToString(" ")
    if (report.flags.isNotEmpty()) return report.flags.mapNotNull { messages[it] }.joinToString(" ")
    return "Recording ready. Capture checks passed; this is not a pronunciation score."
  }

  /**
   * Counts letters followed by a tone digit 1–6 and then whitespace, the end or a non-alphanumeric
   * character: "nei5 hou2" gives 2, "nei5hou2" gives 1, and text with no match still counts as one
   * syllable.
   */
  fun syllables(jyutping: String) = Regex("[a-z]+[1-6](?=\\s|$|[^a-z0-9])", RegexOption.IGNORE_CASE)
    .findAll(jyutping).count().coerceAtLeast(1)
}
