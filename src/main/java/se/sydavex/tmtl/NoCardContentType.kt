/*
 * Returns null as the content type for every card.
 */
package se.sydavex.tmtl

import se.sydavex.tmtl.model.Card

object NoCardContentType : Function1<Card, Void?> {
    override fun invoke(item: Card): Void? = null
}
