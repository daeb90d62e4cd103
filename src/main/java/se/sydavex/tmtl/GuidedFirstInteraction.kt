/*
 * Waits for one complete press-and-release and then calls onFirstInteraction, but not when the
 * gesture is cancelled.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitFirstInteraction(
    onFirstInteraction: () -> Unit,
) {
    // The Initial pass with requireUnconsumed = false catches the press before child elements
    // handle it, even if they consume it.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val up = waitForUpOrCancellation(pass = PointerEventPass.Initial)
    // A null result means the gesture was cancelled, so no interaction is reported.
    if (up != null) {
        onFirstInteraction()
    }
}
