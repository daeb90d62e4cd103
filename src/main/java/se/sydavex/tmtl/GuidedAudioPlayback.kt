/*
 * Starts a guided recording and keeps the caller's Compose state in step with it.
 */
package se.sydavex.tmtl

import androidx.compose.runtime.MutableState
import se.sydavex.tmtl.audio.AudioPlayback
import se.sydavex.tmtl.model.GuidedRecording

internal suspend fun playGuidedRecording(
    playback: AudioPlayback,
    recording: GuidedRecording,
    onProgress: (Float) -> Unit,
    allowVoiceChange: Boolean,
    selectedRecordingId: String?,
    usableRecordings: List<GuidedRecording>,
    playing: MutableState<Boolean>,
    voiceIndex: MutableState<Int>,
    onPlay: (() -> Unit)?,
) {
    // runCatching absorbs any exception from play, so a failed start never reaches the caller.
    runCatching {
        playback.play(
            recording,
            {
                // This callback clears the playing flag and, under the guard, moves voiceIndex on
                // cyclically; with three usable recordings, index 2 becomes (2 + 1) % 3 = 0.
                playing.value = false
                // Rotate to the next voice when no specific recording is selected.
                if (allowVoiceChange && selectedRecordingId == null && usableRecordings.size > 1) {
                    voiceIndex.value = (voiceIndex.value + 1) % usableRecordings.size
                }
            },
            onProgress,
        )
    }.onSuccess {
        // This is reached only when play returns without throwing, so a failure leaves playing and
        // onPlay untouched.
        playing.value = true
        onPlay?.invoke()
    }
}
