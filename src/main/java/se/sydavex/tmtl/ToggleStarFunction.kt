/*
 * Turns the view model's toggleStar into a (Card) -> Unit function, forwarding the given card as
 * is.
 */
package se.sydavex.tmtl

import se.sydavex.tmtl.model.Card

internal class ToggleStarFunction(private val receiver: TmtlViewModel) : (Card) -> Unit {
    override operator fun invoke(card: Card) {
        receiver.toggleStar(card)
    }
}
