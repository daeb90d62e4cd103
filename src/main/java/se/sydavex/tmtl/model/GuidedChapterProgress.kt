/*
 * Immutable progress record for one chapter version; changes go through copy().
 */
package se.sydavex.tmtl.model

/**
 * Defaults mean nothing started: status not_started, nothing current or completed, zero cursor.
 */
data class GuidedChapterProgress(
    val chapterVersion: Int,
    val generation: Long = 0,
    val status: String = "not_started",
    val currentSectionId: String? = null,
    val currentActivityId: String? = null,
    val completedActivityIds: Set<String> = emptySet(),
    val activityCursor: Int = 0,
    val checkpoint: Map<String, Map<String, String>> = emptyMap(),
    val updatedAt: String? = null
)
