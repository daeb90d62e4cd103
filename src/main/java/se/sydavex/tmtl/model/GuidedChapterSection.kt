/*
 * Titled chapter section; outcome and activities default empty, orderIndex zero.
 */
package se.sydavex.tmtl.model

data class GuidedChapterSection(
    val id: String,
    val title: String,
    val outcome: String = "",
    val orderIndex: Int = 0,
    val activities: List<GuidedChapterActivity> = emptyList()
)
