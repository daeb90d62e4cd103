/*
 * Holds measurements of a recording: level, clipping, voicing and duration.
 */
package se.sydavex.tmtl.audio

data class AcousticEvidence(
    val rms: Double,
    val clippedFraction: Double,
    val voicedFraction: Double,
    val voicedSeconds: Double,
    val durationSeconds: Double,
    val invalid: Boolean = false,
)
