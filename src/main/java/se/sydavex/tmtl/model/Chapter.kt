/*
 * Immutable chapter record; a null parentId marks a top-level chapter, otherwise a section.
 */
package se.sydavex.tmtl.model

data class Chapter(
    val id: Long,
    val name: String,
    val parentId: Long? = null,
    val isPinned: Boolean = false,
    val cardCount: Int = 0,
    val starredCount: Int = 0,
    val childCount: Int = 0,
    val starState: String = "empty"
)
