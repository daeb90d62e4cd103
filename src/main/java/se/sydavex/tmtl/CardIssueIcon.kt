package se.sydavex.tmtl

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The flag drawn in a card's report button; the button itself decides what a tap does.
 */
@Composable
internal fun CardIssueIcon() {
    Icon(
        imageVector = Icons.Outlined.Flag,
        contentDescription = "Report card issue",
        tint = Muted,
    )
}
