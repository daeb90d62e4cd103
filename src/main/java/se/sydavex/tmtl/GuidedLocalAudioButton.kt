/*
 * Plays a take stored on the device through an AudioPlayback built from api, and can draw the
 * take's pitch chart beneath the button. One playing flag drives the icon, the label and whether a
 * tap stops or starts. The flag is set before the playback coroutine launches, and it is cleared
 * by a stop, by the completion callback or by a failure. The player is rebuilt when api changes,
 * and its cleanup on leaving composition goes through GuidedAudioPlaybackDisposable.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import java.io.File

import se.sydavex.tmtl.audio.AudioPlayback
import se.sydavex.tmtl.audio.RecordingController
import se.sydavex.tmtl.network.TmtlApi

/**
 * Plays the learner's own take from the device. With showToneChart, its pitch contour is drawn
 * under the button; callers that place the button in a narrow row pass false.
 */
@Composable
internal fun GuidedLocalAudioButton(
    file: File?,
    api: TmtlApi?,
    modifier: Modifier = Modifier,
    showToneChart: Boolean = true,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no api there is no player, which keeps the button disabled; keying on api gives a fresh
    // player when it changes.
    val playback = remember(api) { api?.let { AudioPlayback(context, it) } }
    // With no player there is nothing to clean up, so an empty onDispose supplies the result
    // DisposableEffect requires.
    DisposableEffect(playback) { playback?.let { GuidedAudioPlaybackDisposable(it) } ?: onDispose {} }
    // Keyed on file, so a new take starts out not playing even if the previous one was mid-play.
    var playing by remember(file) { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(
            onClick = {
                if (playing) {
                    // Stopping does not wait for the completion callback; the flag is cleared here
                    // directly.
                    playback?.stop()
                    playing = false
                } else if (playback != null && file != null) {
                    // Set before the launch so the icon flips at once; the completion callback
                    // clears it when the take ends.
                    playing = true
                    scope.launch {
                        // A failed playFile clears the flag instead of leaving the button showing
                        // Stop.
                        runCatching { playback.playFile(file) { playing = false } }.onFailure { playing = false }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = playback != null && file?.exists() == true,
            shape = RoundedCornerShape(10.dp),
        ) {
            Icon(
                imageVector = if (playing) Icons.Outlined.StopCircle else Icons.Outlined.PlayCircle,
                contentDescription = null,
                tint = Accent,
            )
            Text(if (playing) "Stop" else "Play your take", modifier = Modifier.padding(start = 6.dp), color = Accent, fontSize = 13.sp)
        }
        // The chart's quality report comes from RecordingController's metadata for this file; with
        // no metadata it gets null.
        if (showToneChart && file != null) {
            ToneChart(file, RecordingController.metadataFor(file)?.quality, api, Modifier.fillMaxWidth())
        }
    }
}
