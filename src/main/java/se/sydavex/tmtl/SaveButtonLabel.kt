/*
 * Labels the save button, colouring its fixed text Accent when valid and Faint otherwise.
 */
package se.sydavex.tmtl

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SaveButtonLabel(
    valid: Boolean
) {
    Text(
        text = "Save password",
        color = if (valid) Accent else Faint
    )
}
