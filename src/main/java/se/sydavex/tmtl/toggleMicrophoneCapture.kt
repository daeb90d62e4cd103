package se.sydavex.tmtl

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import se.sydavex.tmtl.audio.MicrophoneCaptureState

/**
 * One tap of the microphone button: stops a running take, otherwise moves the capture on (check,
 * then start) when the microphone may be used, and asks for RECORD_AUDIO when it may not.
 */
internal fun toggleMicrophoneCapture(
    recording: Boolean,
    captureState: MicrophoneCaptureState,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    granted: MutableState<Boolean>,
) {
    when {
        recording -> captureState.stop()
        granted.value || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
            captureState.advance()
        else -> permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
