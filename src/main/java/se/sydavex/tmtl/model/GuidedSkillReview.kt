package se.sydavex.tmtl.model

/**
 * A learner-specific schedule record.
 *
 * [dueAt] keeps the raw timestamp string; formatting happens in [dueLabel].
 */
data class GuidedSkillReview(
    val id: Long,
    val targetLabel: String,
    val skillType: String,
    val dueAt: String,
    val isDue: Boolean,
    val successfulReviews: Int,
    val lapseCount: Int,
    val confidenceSource: String,
    val counterHistory: String,
)
