package se.sydavex.tmtl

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
        // A null id leaves the content_id key out rather than sending a null value.
        contentId?.let { put("content_id", it) }
        put("content_label", contentLabel)
        // Caps the text at 2,000 characters, so a 5,000-character screen sends only the first
        // 2,000.
        put("visible_text", visibleText.take(2_000))
    }
}
