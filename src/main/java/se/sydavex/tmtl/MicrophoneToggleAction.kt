/*
 * Captures the recording flag, capture state, context, permission launcher and granted holder so
 * toggleMicrophoneCapture can be triggered later with no arguments.
 */
package se.sydavex.tmtl

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import se.sydavex.tmtl.audio.MicrophoneCaptureState

class MicrophoneToggleAction(
    val recording: Boolean,
    val captureState: MicrophoneCaptureState,
    val context: Context,
    val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val granted: MutableState<Boolean>
) : () -> Any? {
    /**
     * recording is a plain Boolean copied at construction, so a call sees its value from then,
     * while granted is a MutableState and reflects later writes.
     */
    override fun invoke(): Any? = toggleMicrophoneCapture(
        recording,
        captureState,
        context,
        permissionLauncher,
        granted
    )
}
