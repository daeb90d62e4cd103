package se.sydavex.tmtl.model

/**
 * progress and legacyChapterId default to null, and previewOnly defaults to false.
 */
data class GuidedChapterSummary(
    val slug: String,
    val version: Int,
    val title: String,
    val situation: String = "",
    val difficulty: String = "",
    val activityCount: Int = 0,
    val legacyChapterId: Long? = null,
    val previewOnly: Boolean = false,
    val progress: GuidedChapterProgress? = null
)
