package se.sydavex.tmtl.model

/**
 * Constructing with only requestId yields a loading state with no reviews and no error.
 */
data class GuidedReviewSchedule(
    val requestId: Long,
    val loading: Boolean = true,
    val reviews: List<GuidedSkillReview> = emptyList(),
    val error: String? = null
)
