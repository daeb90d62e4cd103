package se.sydavex.tmtl.model

/**
 * Both goal and steps must be given, though steps may be empty.
 */
data class GuidedActivityGuide(
    val goal: String,
    val steps: List<String>,
)
