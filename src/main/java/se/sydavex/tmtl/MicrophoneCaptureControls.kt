package se.sydavex.tmtl

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import se.sydavex.tmtl.audio.MicrophoneCaptureState
import se.sydavex.tmtl.audio.MicrophoneInputMeter

/**
 * The record button and level meter shared by the card and guided recorders. One button walks
 * through the capture: ask for the microphone, check it, start, stop.
 */
@Composable
internal fun MicrophoneCaptureControls(
    captureState: MicrophoneCaptureState,
    label: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val granted = remember { mutableStateOf(false) }
    // A granted request goes straight on to the microphone check the tap asked for.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        granted.value = allowed
        if (allowed) captureState.advance()
    }
    // Built on every composition, because the action keeps the recording value it was given.
    val toggle = MicrophoneToggleAction(captureState.recording, captureState, context, permissionLauncher, granted)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(
            onClick = { toggle() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !captureState.preparing,
            shape = RoundedCornerShape(12.dp),
        ) {
            Icon(
                imageVector = if (captureState.recording) Icons.Outlined.Stop else Icons.Outlined.Mic,
                contentDescription = null,
                tint = Accent,
            )
            Text(
                text = when {
                    captureState.recording -> "Stop recording"
                    captureState.ready -> "Start recording"
                    captureState.preparing -> "Checking the microphone…"
                    else -> label
                },
                modifier = Modifier.padding(start = 6.dp),
                color = Accent,
            )
        }
        MicrophoneInputMeter(captureState, contentColor = Muted)
    }
}
