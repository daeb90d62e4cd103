/*
 * Releases a recording controller and then an audio playback when the Compose disposable effect
 * that returns this result is disposed.
 */
package se.sydavex.tmtl

import androidx.compose.runtime.DisposableEffectResult
import se.sydavex.tmtl.audio.AudioPlayback
import se.sydavex.tmtl.audio.RecordingController

private class RecorderPlaybackDisposable(
    private val recorder: RecordingController,
    private val playback: AudioPlayback,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.release()
        playback.release()
    }
}
