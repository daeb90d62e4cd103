/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package se.sydavex.tmtl

internal class CardItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
