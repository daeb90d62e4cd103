package se.sydavex.tmtl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.io.File

import se.sydavex.tmtl.audio.RecordingController
import se.sydavex.tmtl.audio.RecordingQuality
import se.sydavex.tmtl.audio.rememberMicrophoneCapture
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.network.TmtlApi

/**
 * Records a take for the card and uploads it with its capture metadata. Under the button, the
 * card's own take (the uploaded copy) shows its pitch contour.
 */
@Composable
internal fun RecordingCaptureButton(
    card: Card,
    viewModel: TmtlViewModel,
    api: TmtlApi,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on the card, so a take in progress never lands on the next card shown here.
    val recorder = remember(card.id) { RecordingController(context) }
    DisposableEffect(recorder) { onDispose { recorder.release() } }
    val captureState = rememberMicrophoneCapture(
        controller = recorder,
        configProvider = { api.recordingQualityConfig() },
        syllables = RecordingQuality.syllables(card.jyutping),
        onStopped = { file -> viewModel.uploadRecording(card, file) },
    )
    // The same take the card detail plays as "Play your audio"; its report comes with the card.
    val takeUrl = card.userRecordingUrl ?: card.recordings.firstOrNull()?.url
    val takeReport = card.recordings.firstOrNull { it.url == takeUrl }?.quality
    // Downloaded for the analysis only, and deleted when the take changes or the button leaves.
    val takeFile by produceState<File?>(null, takeUrl) {
        val target = takeUrl?.let { File.createTempFile("tmtl-tone-chart-", ".audio", context.cacheDir) }
        value = target?.let { runCatching { api.downloadAudio(takeUrl, it) }.getOrNull() }
        awaitDispose { target?.delete() }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        MicrophoneCaptureControls(captureState, "Record your audio", Modifier.fillMaxWidth())
        val capturing = captureState.preparing || captureState.ready || captureState.recording
        takeFile?.takeIf { !capturing }?.let { ToneChart(it, takeReport, api, Modifier.fillMaxWidth()) }
    }
}
