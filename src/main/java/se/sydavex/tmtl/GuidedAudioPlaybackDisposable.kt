/*
 * Releases the given AudioPlayback when the Compose effect returning this object is disposed.
 */
package se.sydavex.tmtl

import androidx.compose.runtime.DisposableEffectResult
import se.sydavex.tmtl.audio.AudioPlayback

internal class GuidedAudioPlaybackDisposable(
    private val playback: AudioPlayback,
) : DisposableEffectResult {
    override fun dispose() {
        playback.release()
    }
}
