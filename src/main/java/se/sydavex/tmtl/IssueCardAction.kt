/*
 * Binds one card to an issue callback as a no-argument action.
 */
package se.sydavex.tmtl

import se.sydavex.tmtl.model.Card

internal class IssueCardAction(
    private val onCardIssue: (Card) -> Unit,
    private val card: Card,
) : () -> Unit {
    override fun invoke() = onCardIssue(card)
}
