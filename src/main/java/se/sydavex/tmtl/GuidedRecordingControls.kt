package se.sydavex.tmtl

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import java.io.File

import se.sydavex.tmtl.audio.RecordingController
import se.sydavex.tmtl.audio.RecordingQuality
import se.sydavex.tmtl.audio.rememberMicrophoneCapture
import se.sydavex.tmtl.network.TmtlApi

/**
 * Records the learner's answer in a guided activity and hands the take to onRecorded; the take
 * stays on the device. onCapturingChange follows the check, ready and recording phases.
 */
@Composable
internal fun GuidedRecordingControls(
    api: TmtlApi?,
    label: String,
    jyutping: String,
    onCapturingChange: (Boolean) -> Unit,
    onRecorded: (File) -> Unit,
) {
    val context = LocalContext.current
    val recorder = remember { RecordingController(context) }
    DisposableEffect(recorder) { onDispose { recorder.release() } }
    val captureState = rememberMicrophoneCapture(
        controller = recorder,
        configProvider = { api?.recordingQualityConfig() },
        syllables = RecordingQuality.syllables(jyutping),
        onStopped = onRecorded,
    )
    val capturing = captureState.preparing || captureState.ready || captureState.recording
    // Leaving composition mid-capture reports the end too, so the caller never stays in capture mode.
    DisposableEffect(capturing) {
        onCapturingChange(capturing)
        onDispose { if (capturing) onCapturingChange(false) }
    }
    MicrophoneCaptureControls(captureState, label, Modifier.fillMaxWidth())
}
