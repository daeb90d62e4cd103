/*
 * Helpers that decide how the chapter player treats guided chapters. Draft and status flags decide
 * whether a chapter is preview-only and who can see it. Stored progress decides whether a chapter
 * counts as started and which route opens. Guided summaries are matched to chapters by legacy id
 * or by normalized names. Voices and choice items rotate through queues. Activities are walked in
 * section order, then activity order, to find the next one and compute a percentage.
 */
package se.sydavex.tmtl.model

import java.text.Normalizer

val guidedBottomAnchoredActivityTypes: Set<String> = setOf(
    "flashcards",
    "connect_words",
    "audio_to_english_multiple_choice",
    "sentence_audio_multiple_choice",
    "time_match",
)

fun GuidedChapterSummary.requiresLegacyPreview(isAdmin: Boolean): Boolean =
    isAdmin && previewOnly

fun GuidedChapterSummary.isVisibleInChapters(isAdmin: Boolean): Boolean =
    !previewOnly || isAdmin

/**
 * A chapter is preview-only when it is a draft, when a non-null status is anything but published,
 * or when a non-null content status is anything but approved; a null status or content status
 * alone does not force preview.
 */
fun guidedSummaryIsPreviewOnly(
    isDraft: Boolean,
    status: String?,
    contentStatus: String?,
): Boolean =
    isDraft || status != null && status != "published" || contentStatus != null && contentStatus != "approved"

/**
 * Any one signal is enough: a status other than not_started, a current activity, or at least one
 * completed activity.
 */
fun GuidedChapterProgress.isStarted(): Boolean =
    status != "not_started" || currentActivityId != null || completedActivityIds.isNotEmpty()

fun GuidedChapterProgress?.playerRoute(): ChapterPlayerRoute =
    if (this != null && isStarted()) ChapterPlayerRoute.ACTIVITY else ChapterPlayerRoute.LANDING

/**
 * The route still comes from existing progress, so started progress opens ACTIVITY even after a
 * failed load. The started flag also needs a loaded chapter.
 */
fun ChapterPlayerState.withGuidedLoadFailure(message: String?): ChapterPlayerState =
    copy(
        route = progress.playerRoute(),
        started = chapter != null && progress?.isStarted() == true,
        loading = false,
        error = message ?: "This guided chapter could not be loaded.",
    )

// Strips diacritics and punctuation so titles, slugs and chapter names compare loosely.
private fun normalizeChapterKey(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace("\\p{Mn}+".toRegex(), "")
        .lowercase()
        .replace("&", "and")
        .replace("[^a-z0-9]+".toRegex(), "_")
        .trim('_')

/**
 * A matching legacy id wins outright. Otherwise the title or slug is compared with the chapter
 * name, written as "Parent: Name" when a parent name is given.
 */
fun GuidedChapterSummary.matchesChapter(chapter: Chapter, parentName: String? = null): Boolean {
    if (legacyChapterId != null && legacyChapterId == chapter.id) return true
    val chapterName = parentName?.let { "$it: ${chapter.name}" } ?: chapter.name
    // For example, "Mat & Dryck: Café" and "mat-and-dryck cafe" both normalize to
    // mat_and_dryck_cafe.
    return normalizeChapterKey(title) == normalizeChapterKey(chapterName) ||
        normalizeChapterKey(slug) == normalizeChapterKey(chapterName)
}

fun List<GuidedChapterSummary>.forChapter(chapter: Chapter, parentName: String? = null): GuidedChapterSummary? =
    firstOrNull { it.matchesChapter(chapter, parentName) }

fun List<GuidedChapterSummary>.forChapter(chapter: Chapter, chapters: List<Chapter>): GuidedChapterSummary? {
    val parentName = chapter.parentId?.let { parentId -> chapters.find { it.id == parentId }?.name }
    return forChapter(chapter, parentName)
}

/**
 * Keeps the summaries that match no chapter, resolving each chapter's parent name the same way as
 * forChapter does with a chapter list.
 */
fun List<GuidedChapterSummary>.standaloneForChapters(chapters: List<Chapter>): List<GuidedChapterSummary> =
    filter { summary -> chapters.none { chapter -> summary.matchesChapter(
        chapter,
        chapter.parentId?.let { parentId -> chapters.find { it.id == parentId }?.name },
    ) } }

// Draws voices from a bag; when the bag runs out it is refilled from refillOrder, then any eligible ids left over.
fun selectNextGuidedVoice(
    eligibleIds: List<String>,
    remainingBag: List<String>,
    refillOrder: List<String> = eligibleIds.shuffled(),
): GuidedVoiceSelection {
    val eligible = eligibleIds.filter { it.isNotBlank() }.distinct()
    if (eligible.isEmpty()) return GuidedVoiceSelection(null, emptyList())
    // Ids that are no longer eligible are dropped from the bag. For example, with eligible
    // [a,b,c], an empty bag and refillOrder [c,x], the bag becomes [c,a,b], so c is chosen and
    // [a,b] remain.
    val bag = remainingBag.filter { it in eligible }.distinct().ifEmpty {
        val refill = refillOrder.filter { it in eligible }.distinct()
        refill + eligible.filter { it !in refill }
    }
    return GuidedVoiceSelection(bag.firstOrNull(), bag.drop(1))
}

// A wrongly answered item goes to the back of the queue.
fun nextGuidedChoiceQueue(queueIds: List<String>, correct: Boolean): List<String> {
    // For example, [a,b,c] answered correctly gives [b,c], and answered wrongly gives [b,c,a].
    val current = queueIds.firstOrNull() ?: return emptyList()
    return queueIds.drop(1).let { remaining -> if (correct) remaining else remaining + current }
}

fun initialGuidedChoiceQueue(
    eligibleIds: List<String>,
    completedCursor: Int,
    shuffledOrder: List<String> = eligibleIds.drop(completedCursor.coerceIn(0, eligibleIds.size)).shuffled(),
): List<String> {
    // Items before the cursor are already done, and the cursor is clamped to the list size.
    // Entries in shuffledOrder that are not pending are ignored, and pending ids it omits are
    // appended in their original order.
    val pending = eligibleIds.drop(completedCursor.coerceIn(0, eligibleIds.size)).distinct()
    val ordered = shuffledOrder.filter { it in pending }.distinct()
    return ordered + pending.filter { it !in ordered }
}

// Every second distinct speaker role, in order of first appearance, is shown on the right.
fun guidedDialogueRightAlignedRoles(turns: List<GuidedDialogueTurn>): Set<String> =
    turns
        .map { it.speakerRole.trim().lowercase() }
        .distinct()
        .filterIndexed { index, _ -> index % 2 == 1 }
        .toSet()

fun GuidedChapter.orderedActivities(): List<GuidedChapterActivity> =
    sections.sortedBy { it.orderIndex }.flatMap { section ->
        section.activities.sortedBy { it.orderIndex }
    }

fun GuidedChapter.activity(id: String?): GuidedChapterActivity? {
    if (id == null) return null
    return orderedActivities().firstOrNull { it.id == id }
}

/**
 * Resumes the current activity unless it is already completed, otherwise takes the first
 * incomplete one in order; returns null when every activity is completed.
 */
fun GuidedChapter.firstIncompleteActivity(progress: GuidedChapterProgress?): GuidedChapterActivity? {
    val completed = progress?.completedActivityIds.orEmpty()
    return activity(progress?.currentActivityId)?.takeIf { it.id !in completed }
        ?: orderedActivities().firstOrNull { it.id !in completed }
}

fun GuidedChapter.nextActivity(
    activityId: String,
    completedActivityIds: Set<String> = emptySet(),
): GuidedChapterActivity? {
    val activities = orderedActivities()
    val currentIndex = activities.indexOfFirst { it.id == activityId }
    // An unknown id restarts the search from the first activity.
    if (currentIndex < 0) return activities.firstOrNull { it.id !in completedActivityIds }
    return activities.drop(currentIndex + 1).firstOrNull { it.id !in completedActivityIds }
}

fun GuidedChapter.progressPercent(progress: GuidedChapterProgress?): Int {
    val activities = orderedActivities()
    if (activities.isEmpty()) return 0
    val completedCount = progress?.completedActivityIds.orEmpty().size
    // Every completed id is counted, even ones not in this chapter, so the result is capped at
    // 100; 2 of 3 gives 66 through integer division.
    return ((completedCount * 100) / activities.size).coerceIn(0, 100)
}

fun GuidedChapterSection.completedCount(progress: GuidedChapterProgress?): Int {
    val completed = progress?.completedActivityIds.orEmpty()
    return activities.count { it.id in completed }
}
