/*
 * Builds a snapshot of the guided step on screen for feedback reports and flattens it into a
 * key-value map. guidedFeedbackContext reads the chapter, the activity and the optional progress,
 * picks the word or sentence at the activity cursor, and fills the data class. asPayload then
 * turns those fields into snake_case keys tagged with type guided_step.
 */
package se.sydavex.tmtl

import se.sydavex.tmtl.model.GuidedChapter
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.model.orderedActivities

data class GuidedFeedbackContext(
    val chapterSlug: String,
    val chapterVersion: Int,
    val activityId: String,
    val activityType: String,
    val stepNumber: Int,
    val stepTotal: Int,
    val contentId: String?,
    val contentLabel: String,
    val visibleText: String,
) {
    fun asPayload() = buildMap {
        put("type", "guided_step")
        put("chapter_slug", chapterSlug)
        put("chapter_version", chapterVersion)
        put("activity_id", activityId)
        put("activity_type", activityType)
        put("step_number", stepNumber)
        put("step_total", stepTotal)
        // When contentId is null, content_id is left out of the map entirely rather than sent as
        // null.
        contentId?.let { put("content_id", it) }
        put("content_label", contentLabel)
        // Caps the text at 2,000 characters; shorter text passes through unchanged.
        put("visible_text", visibleText.take(2_000))
    }
}

/**
 * Describes the guided step on screen for a feedback report: the step's place in the chapter and
 * the word or sentence at the activity cursor.
 */
fun guidedFeedbackContext(
    chapter: GuidedChapter,
    activity: GuidedChapterActivity,
    progress: GuidedChapterProgress?,
): GuidedFeedbackContext {
    val stepNumber = guidedStepNumber(chapter, activity, progress)
    // With no progress the cursor is 0, so the first word or sentence is used; getOrNull turns an
    // out-of-range cursor into null instead of throwing.
    val cursor = progress?.activityCursor ?: 0
    val item = chapter.guidedItems(activity).getOrNull(cursor)
    val sentence = chapter.guidedSentences(activity).getOrNull(cursor)
    // Word activities point at the word at the cursor; the others at the sentence, else the word.
    val shown = when {
        item != null && (sentence == null || activity.type == "flashcards" || activity.type == "audio_to_english_multiple_choice") ->
            Triple(item.id, item.english, listOf(item.cantonese, item.jyutping, item.english))
        sentence != null -> Triple(sentence.id, sentence.english, listOf(sentence.cantonese, sentence.jyutping, sentence.english))
        else -> null
    }
    return GuidedFeedbackContext(
        chapterSlug = chapter.slug,
        chapterVersion = chapter.version,
        activityId = activity.id,
        activityType = activity.type,
        stepNumber = stepNumber,
        stepTotal = maxOf(chapter.orderedActivities().size, stepNumber),
        contentId = shown?.first,
        contentLabel = shown?.second?.takeIf { it.isNotBlank() } ?: chapter.title,
        visibleText = shown?.third?.filter { it.isNotBlank() }?.joinToString("\n") ?: chapter.title,
    )
}
