/*
 * Fills the install button with a small accent spinner while an install runs, and with the Install
 * label otherwise.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As a RowScope extension, it can only be called inside a Row, such as a button's content slot.
 */
@Composable
internal fun RowScope.UpdateDialogButtonContent(installing: Boolean) {
    if (installing) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Accent,
            strokeWidth = 2.dp,
        )
    } else {
        Text("Install", color = Accent)
    }
}
