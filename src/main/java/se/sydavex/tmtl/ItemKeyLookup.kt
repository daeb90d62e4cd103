/*
 * Turns a per-card key function into a lookup by list index.
 */
package se.sydavex.tmtl

import se.sydavex.tmtl.model.Card

class ItemKeyLookup(
    private val key : (Card)-> Any,
    private val items: List<Card>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
