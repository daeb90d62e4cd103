/*
 * Shows the audio toggle icon: while audio plays it is a stop icon labelled "Stop audio",
 * otherwise a play icon labelled "Play audio".
 */
package se.sydavex.tmtl

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ConnectOptionAudioIcon(audioPlaying: Boolean) {
    val vector = if (audioPlaying) Icons.Outlined.StopCircle else Icons.Outlined.PlayCircle
    val description = if (audioPlaying) "Stop audio" else "Play audio"
    // The size and the Accent tint do not depend on the flag, so only the glyph and its spoken
    // label change between states.
    Icon(
        imageVector = vector,
        contentDescription = description,
        modifier = Modifier.size(19.dp),
        tint = Accent,
    )
}
