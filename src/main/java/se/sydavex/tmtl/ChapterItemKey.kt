/*
 * Maps an index to a lazy-list key by applying key to that item.
 */
package se.sydavex.tmtl

internal class ChapterItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
