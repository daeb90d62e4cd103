/*
 * Plays one URL and clears the shared playingUrl state when playback finishes or throws, so the UI
 * stops marking it as playing.
 */
package se.sydavex.tmtl

import androidx.compose.runtime.MutableState

import se.sydavex.tmtl.audio.AudioPlayback

private class ToneChartPlayback(
    private val playback: AudioPlayback,
    private val url: String,
    private val playingUrl: MutableState<String?>,
) {
    suspend fun play() {
        runCatching {
            playback.play(url) { playingUrl.value = null }
        }.onFailure {
            playingUrl.value = null
        }
    }
}
