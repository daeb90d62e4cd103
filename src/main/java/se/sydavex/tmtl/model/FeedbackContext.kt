/*
 * Describes what a feedback report refers to: a required type and label, plus optional
 * translation, chapter, activity, step and visible-text details.
 */
package se.sydavex.tmtl.model

data class FeedbackContext(
    val type: String,
    val label: String,
    val translation: String? = null,
    val jyutping: String? = null,
    val chapterSlug: String? = null,
    val activityId: String? = null,
    val activityType: String? = null,
    val stepNumber: Int? = null,
    val stepTotal: Int? = null,
    val contentId: String? = null,
    val visibleText: String? = null,
)
