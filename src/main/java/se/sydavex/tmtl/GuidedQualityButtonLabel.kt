package se.sydavex.tmtl

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import java.io.File

import se.sydavex.tmtl.audio.RecordingController
import se.sydavex.tmtl.audio.RecordingQuality

/**
 * The capture notice's label when there is one, otherwise the guidance for the take's quality
 * report (the unavailable text when the take has none).
 */
@Composable
internal fun GuidedQualityButtonLabel(
    captureNotice: MutableState<GuidedCaptureNotice?>,
    recordedFile: MutableState<File?>,
) {
    val text = captureNotice.value?.label
        ?: RecordingQuality.guidance(recordedFile.value?.let { RecordingController.metadataFor(it) }?.quality)
    Text(text, color = GuidedTextSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
}
