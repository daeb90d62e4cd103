/*
 * Draws a fixed 24 dp star icon for one card, and the instance is itself a composable function
 * that fits any slot expecting one.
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

import se.sydavex.tmtl.model.Card

internal class CardStarIcon(
    private val card: Card,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Read once so the glyph, label and tint agree; a starred card shows a filled Accent star
        // labelled "Unstar word", naming what a tap does.
        val starred = card.starred
        Icon(
            if (starred) Icons.Outlined.Star else Icons.Outlined.StarBorder,
            contentDescription = if (starred) "Unstar word" else "Star word",
            modifier = Modifier.size(24.dp),
            tint = if (starred) Accent else Muted,
        )
    }
}
