/*
 * Describes a chapter: slug, version and title are required, while every other field defaults to
 * empty, zero or null.
 */
package se.sydavex.tmtl.model

data class GuidedChapter(
    val slug: String,
    val version: Int,
    val title: String,
    val situation: String = "",
    val difficulty: String = "",
    val outcomes: List<String> = emptyList(),
    val sections: List<GuidedChapterSection> = emptyList(),
    val content: GuidedChapterContent = GuidedChapterContent(),
    val progress: GuidedChapterProgress? = null,
    val generation: Long = 0
)
