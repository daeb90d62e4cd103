/*
 * Draws the star icon for the starred-only chapter filter at 20 dp. It shows a filled star tinted
 * Accent when chapterListStarredOnly is set, and an outlined border tinted Muted otherwise. The
 * content description names what a tap would switch to, not the current filter.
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
import se.sydavex.tmtl.model.AppState

@Composable
internal fun AppTopBarStarIcon(state: AppState) {
    val icon = if (state.chapterListStarredOnly) Icons.Outlined.Star else Icons.Outlined.StarBorder
    Icon(
        icon,
        contentDescription = if (state.chapterListStarredOnly) "Show all chapters" else "Show starred chapters only",
        modifier = Modifier.size(20.dp),
        tint = if (state.chapterListStarredOnly) Accent else Muted,
    )
}
