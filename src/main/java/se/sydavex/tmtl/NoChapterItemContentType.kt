/*
 * A content-type function that returns null for every item.
 */
package se.sydavex.tmtl

internal object NoChapterItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
