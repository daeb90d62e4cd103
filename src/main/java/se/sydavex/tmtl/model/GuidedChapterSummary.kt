package se.sydavex.tmtl.model

/**
 * progress and legacyChapterId default to null, and previewOnly defaults to false. active and
 * rolloutEnabled say whether the chapter may be warmed up; both default to true.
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
    val progress: GuidedChapterProgress? = null,
    val active: Boolean = true,
    val rolloutEnabled: Boolean = true
)
