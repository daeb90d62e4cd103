/*
 * Describes one audio recording with its hash, size, speaker and approval flag.
 */
package se.sydavex.tmtl.model

/**
 * Unless given, revision is 1 and approved is false.
 */
data class GuidedRecording(
    val id: String,
    val audioUrl: String,
    val revision: Int = 1,
    val sha256: String? = null,
    val byteSize: Long? = null,
    val recordingKey: String? = null,
    val style: String? = null,
    val speakerId: Long? = null,
    val speakerName: String? = null,
    val approved: Boolean = false
)
