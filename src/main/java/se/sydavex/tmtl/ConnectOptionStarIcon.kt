/*
 * Shows the Study star: a filled star when starred and an outlined one otherwise, and its label
 * names the action a tap would take.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ConnectOptionStarIcon(starred: Boolean) {
    val vector = if (starred) Icons.Outlined.Star else Icons.Outlined.StarBorder
    val description = if (starred) "Remove from Study" else "Add to Study"
    // Both the tint and the glyph follow the flag, so a starred option stands out in Accent and an
    // unstarred one blends in as Ink.
    val tint = if (starred) Accent else Ink
    Icon(imageVector = vector, contentDescription = description, modifier = Modifier.size(21.dp), tint = tint)
}
