/*
 * Pairs an optional chosen recording id with the remaining bag entries.
 */
package se.sydavex.tmtl.model

data class GuidedVoiceSelection(
    val recordingId: String?,
    val remainingBag: List<String>,
)
