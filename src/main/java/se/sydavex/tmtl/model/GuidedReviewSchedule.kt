package se.sydavex.tmtl.model

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Constructing with only requestId yields a loading state with no reviews and no error.
 */
data class GuidedReviewSchedule(
    val requestId: Long,
    val loading: Boolean = true,
    val reviews: List<GuidedSkillReview> = emptyList(),
    val error: String? = null
)

/** Human skill labels for review records. */
fun GuidedSkillReview.skillLabel(): String = when (skillType) {
    "tone_production" -> "Pronunciation practice"
    "audio_recognition" -> "Listening"
    "spoken_recall" -> "Recall"
    "text_recognition" -> "Text recognition"
    "sentence_usage" -> "Sentence use"
    else -> "Practice"
}

/** Short explanation of the evidence that informed the schedule. */
fun GuidedSkillReview.sourceLabel(): String = when (confidenceSource) {
    "answer_correctness" -> "Your answer"
    "learner_recall_grade" -> "Your recall grade"
    "learner_pronunciation" -> "Your pronunciation judgment"
    else -> "Earlier review evidence"
}

/** Converts the due timestamp to a local label; unparsable timestamps get a generic label. */
fun GuidedSkillReview.dueLabel(): String {
    // When isDue is set, dueAt is never parsed, so a due record shows "Due now" whatever its
    // timestamp says.
    if (isDue) return "Due now"
    // Any parse failure, such as a blank string or one without an offset, yields "Scheduled for
    // later" instead of throwing.
    return runCatching {
        val dueInstant = OffsetDateTime.parse(dueAt)
            .atZoneSameInstant(ZoneId.systemDefault())
        "Next: ${DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).format(dueInstant)}"
    }.getOrDefault("Scheduled for later")
}
