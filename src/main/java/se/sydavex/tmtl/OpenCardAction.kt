/*
 * File-private action that calls the open callback with its bound card.
 */
package se.sydavex.tmtl

import se.sydavex.tmtl.model.Card

private class OpenCardAction(
    private val onOpen: (Card) -> Unit,
    private val card: Card,
) : () -> Unit {
    override fun invoke() = onOpen(card)
}
