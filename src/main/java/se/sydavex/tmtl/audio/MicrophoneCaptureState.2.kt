package se.sydavex.tmtl.audio

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import java.io.File

@Composable
fun rememberMicrophoneCapture(
    controller: RecordingController,
    configProvider: suspend () -> RecordingQualityConfig? = { null },
    levelThreshold: Int = 1,
    autoStart: Boolean = false,
    onStopped: (File) -> Unit,
): MicrophoneCaptureState {
    val coroutineScope = rememberCoroutineScope()
    // Reading these through rememberUpdatedState lets the lambdas passed below always see the
    // newest arguments without recreating the state; only a new controller does that, so later
    // autoStart changes are ignored.
    val latestOnStopped by rememberUpdatedState(onStopped)
    val latestConfig by rememberUpdatedState(configProvider)
    val latestThreshold by rememberUpdatedState(levelThreshold)
    val state = remember(controller) {
        MicrophoneCaptureState(
            controller = controller,
            coroutineScope = coroutineScope,
            configProvider = { latestConfig() },
            threshold = { latestThreshold },
            autoStart = autoStart,
            onStopped = { latestOnStopped(it) },
        )
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Capture is cancelled when the screen stops, for example when the app goes to the background;
    // a new lifecycle owner moves the observer.
    DisposableEffect(state, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) state.cancel()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Runs when this leaves composition or the controller changes, so a replaced state is always
    // disposed.
    DisposableEffect(state) {
        onDispose { state.dispose() }
    }
    // Polls the capture state for level and status updates while composed.
    LaunchedEffect(state) {
        // Loops until the effect leaves composition, refreshing about every 90 ms.
        while (true) {
            state.refresh()
            delay(90)
        }
    }
    return state
}

@Composable
fun MicrophoneInputMeter(
    state: MicrophoneCaptureState,
    contentColor: Color = LocalContentColor.current,
) {
    // Draws nothing while idle unless there is a message to show.
    if (!state.ready && !state.recording && !state.preparing && state.message == null) return
    Column {
        if (state.ready || state.recording) {
            Text(
                text = if (state.ready) {
                    "Microphone ready. Start recording, then say your answer."
                } else {
                    "Recording… stop when finished (up to 60 seconds)."
                },
                color = contentColor,
            )
            LinearProgressIndicator(progress = { state.level })
        }
        if (state.preparing) {
            Text(
                text = "Stay silent while the microphone is checked…",
                color = contentColor,
            )
        }
        if (state.ready || state.preparing) {
            Text(
                text = "Use headphones or lower the speaker volume. Stay " +
                    "silent during the microphone check, then say your " +
                    "answer after starting.",
                color = contentColor,
            )
        }
        state.message?.let { Text(text = it, color = contentColor) }
        // Cancel is offered in every active phase, matching what ON_STOP does.
        if (state.ready || state.recording || state.preparing) {
            TextButton(onClick = state::cancel) {
                Text(text = "Cancel", color = contentColor)
            }
        }
    }
}
