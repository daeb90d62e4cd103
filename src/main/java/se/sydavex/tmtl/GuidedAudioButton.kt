/*
 * A play/stop button for guided recordings, with a progress bar under it while audio plays. It
 * creates one AudioPlayback per api and picks the recording to play on every composition. It then
 * launches playGuidedRecording in the composition's coroutine scope, handing over the remembered
 * playing flag, the voice index and a progress setter. Without an api or a usable recording the
 * button stays disabled.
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import se.sydavex.tmtl.audio.AudioPlayback
import se.sydavex.tmtl.model.GuidedRecording
import se.sydavex.tmtl.network.TmtlApi

/**
 * Plays one of the recordings through the offline audio cache: the selected one, or else the
 * next voice in turn when voice changes are allowed.
 */
@Composable
internal fun GuidedAudioButton(
    recordings: List<GuidedRecording>,
    api: TmtlApi?,
    label: String,
    selectedRecordingId: String? = null,
    allowVoiceChange: Boolean = true,
    onPlay: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on api: a new api gets a new player, and a null api leaves playback null, which
    // disables the button.
    val playback = remember(api) { api?.let { AudioPlayback(context, it) } }
    // Keyed on the player, so a replaced player gets its own disposable; with no player an empty
    // onDispose is registered.
    DisposableEffect(playback) { playback?.let { GuidedAudioPlaybackDisposable(it) } ?: onDispose {} }
    val playing = remember { mutableStateOf(false) }
    // Not keyed, so the voice turn survives recompositions; playGuidedRecording is the only code
    // here that receives it.
    val voiceIndex = remember { mutableStateOf(0) }
    var progress by remember { mutableFloatStateOf(0f) }
    // Recordings with a blank audioUrl are dropped before choosing, so they are never played or
    // counted in the rotation.
    val usableRecordings = recordings.filter { it.audioUrl.isNotBlank() }
    // A selectedRecordingId that names no usable recording falls back to the rotation.
    // coerceAtLeast(1) keeps the modulo away from zero when the list is empty, and getOrNull then
    // yields null. Example: three usable recordings and voiceIndex 4 give 4 % 3 = 1, the second
    // recording.
    val recording = usableRecordings.firstOrNull { it.id == selectedRecordingId }
        ?: usableRecordings.getOrNull(voiceIndex.value % usableRecordings.size.coerceAtLeast(1))
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedButton(
            onClick = {
                if (playing.value) {
                    // A tap while playing stops the player and clears the flag right here, without
                    // waiting for the launched playback to end.
                    playback?.stop()
                    playing.value = false
                } else if (playback != null && recording != null) {
                    // The bar restarts from zero before each play.
                    progress = 0f
                    scope.launch {
                        // It receives the playing and voiceIndex holders themselves rather than
                        // their values, and it reports progress through the setter lambda.
                        playGuidedRecording(
                            playback, recording, { progress = it }, allowVoiceChange, selectedRecordingId,
                            usableRecordings, playing, voiceIndex, onPlay,
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = playback != null && recording != null,
            shape = RoundedCornerShape(10.dp),
        ) {
            Icon(
                imageVector = if (playing.value) Icons.Outlined.StopCircle else Icons.Outlined.PlayCircle,
                contentDescription = null,
                tint = Accent,
            )
            Text(if (playing.value) "Stop" else label, modifier = Modifier.padding(start = 6.dp), color = Accent, fontSize = 13.sp)
        }
        if (playing.value) {
            // The bar appears only while playing, and its lambda reads the progress state at draw
            // time.
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = Accent, trackColor = Line)
        }
    }
}
