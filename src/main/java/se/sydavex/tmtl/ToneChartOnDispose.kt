/*
 * Releases the audio player when its DisposableEffect leaves composition or restarts.
 */
package se.sydavex.tmtl

import androidx.compose.runtime.DisposableEffectResult

import se.sydavex.tmtl.audio.AudioPlayback

private class ToneChartOnDispose(
    private val playback: AudioPlayback,
) : DisposableEffectResult {
    override fun dispose() {
        playback.release()
    }
}
