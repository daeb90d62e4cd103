/*
 * Plays a list of URLs in order through one AudioPlayback, chaining each track's completion into
 * the next. A playing flag drives the button's look. A run counter ties each chain of callbacks to
 * the tap that began it, so a stopped run goes quiet even if late callbacks still arrive. The
 * player is released when the button leaves composition or when api changes.
 */
package se.sydavex.tmtl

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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import se.sydavex.tmtl.audio.AudioPlayback
import se.sydavex.tmtl.network.TmtlApi

/**
 * Plays the URLs one after another; a second tap stops.
 */
@Composable
internal fun RecordingPlayButton(
    urls: List<String>,
    api: TmtlApi,
    modifier: Modifier = Modifier,
    label: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val playback = remember(api) { AudioPlayback(context, api) }
    DisposableEffect(playback) { onDispose { playback.release() } }
    var playing by remember { mutableStateOf(false) }
    // Bumped by every tap, so completions of a stopped run do not start the next URL.
    var run by remember { mutableIntStateOf(0) }

    // Called again from each completion. It returns early once a newer tap has bumped run, and it
    // clears playing when index passes the last URL. For example, with two URLs a tap sets run to
    // 1 and plays index 0; its completion plays index 1, and that one's completion reaches index 2
    // and ends the run.
    fun playFrom(index: Int, token: Int) {
        if (token != run) return
        if (index >= urls.size) {
            playing = false
            return
        }
        scope.launch {
            // A failure clears playing only when it belongs to the current run, so an error from a
            // stopped run cannot reset a newer run's state.
            runCatching { playback.play(urls[index], onCompleted = { playFrom(index + 1, token) }) }
                .onFailure { if (token == run) playing = false }
        }
    }

    // run is bumped before either branch, so stopping cuts off the pending chain and starting gets
    // a fresh token.
    OutlinedButton(
        onClick = {
            run++
            if (playing) {
                playback.stop()
                playing = false
            } else {
                playing = true
                playFrom(0, run)
            }
        },
        modifier = modifier,
        enabled = urls.isNotEmpty(),
        shape = RoundedCornerShape(12.dp),
    ) {
        Icon(
            imageVector = if (playing) Icons.Outlined.StopCircle else Icons.Outlined.PlayCircle,
            contentDescription = null,
            tint = Accent,
        )
        // The caller's label shows while idle; the button stays disabled for an empty list.
        Text(if (playing) "Stop" else label, modifier = Modifier.padding(start = 6.dp), color = Accent)
    }
}
