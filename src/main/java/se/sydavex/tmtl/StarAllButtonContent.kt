/*
 * Labels a star-all button in the Accent color. It shows "Unstar all" only when starState equals
 * "full", and "Star all" for every other value, including null.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import se.sydavex.tmtl.model.Chapter

internal class StarAllButtonContent(
    private val chapter: Chapter
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (chapter.starState == "full")
            "Unstar all" else "Star all", color = Accent)
    }
}
