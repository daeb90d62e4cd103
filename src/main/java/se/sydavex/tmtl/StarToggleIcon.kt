/*
 * Draws the card's star icon with no size modifier, taking the filled or outline glyph, label and
 * Accent or Muted tint from the starred flag.
 */
package se.sydavex.tmtl

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import se.sydavex.tmtl.model.Card

internal class StarToggleIcon(
    private val card: Card
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The content description names the action a tap would perform.
        Icon(
            imageVector = if (card.starred) Icons.Outlined.Star else Icons.Outlined.StarBorder,
            contentDescription = if (card.starred) "Unstar word" else "Star word",
            tint = if (card.starred) Accent else Muted,
        )
    }
}
