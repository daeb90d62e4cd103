/*
 * Immutable snapshot of one chapter's player screen, identified by slug. It holds the optional
 * loaded summary, chapter, progress and review schedule, the current route, the loading, syncing,
 * offline and stale flags, error text, and scroll offsets stored per string key.
 */
package se.sydavex.tmtl.model

data class ChapterPlayerState(
    val slug: String,
    val summary: GuidedChapterSummary? = null,
    val chapter: GuidedChapter? = null,
    val progress: GuidedChapterProgress? = null,
    val route: ChapterPlayerRoute = ChapterPlayerRoute.LANDING,
    val started: Boolean = false,
    val loading: Boolean = false,
    val syncing: Boolean = false,
    val offline: Boolean = false,
    val stale: Boolean = false,
    val error: String? = null,
    val scrollPositions: Map<String, Int> = emptyMap(),
    val reviewSchedule: GuidedReviewSchedule? = null,
    /** Set while a reset of this chapter is in flight. */
    val resetPending: Boolean = false,
)
