/*
 * Supplies a 12 sp label for a row slot; its text shows whether voice audio was already requested
 * for the card, and the scope is unused.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import se.sydavex.tmtl.model.Card

internal class RequestAudioLabel(
    private val card: Card
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (card.adminAudioRequested) "Voice audio requested" else "Request voice audio",
            fontSize = 12.sp,
        )
    }
}
