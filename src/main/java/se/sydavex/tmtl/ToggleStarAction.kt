/*
 * Binds one card to the star-toggle callback as a no-argument action.
 */
package se.sydavex.tmtl

import se.sydavex.tmtl.model.Card

internal class ToggleStarAction(
    private val onToggleStar: (Card) -> Unit,
    private val card: Card,
) : () -> Unit {
    override fun invoke() = onToggleStar(card)
}
