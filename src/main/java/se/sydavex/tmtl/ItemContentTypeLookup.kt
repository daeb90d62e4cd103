/*
 * Turns a per-card content-type function into a lookup by list index.
 */
package se.sydavex.tmtl

import se.sydavex.tmtl.model.Card

class ItemContentTypeLookup(
    private val contentType : (Card)-> Any?,
    private val items: List<Card>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
