/*
 * Pairs a float sample buffer with its CaptureMetadata as one value.
 */
package se.sydavex.tmtl.audio

data class PcmRecording(
  val samples: FloatArray,
  val metadata: CaptureMetadata,
)
