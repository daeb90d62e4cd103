/*
 * A status, a list of feedback items, and integer counts keyed by string.
 */
package se.sydavex.tmtl.model

data class AdminFeedbackWorkspace(
    val status: String,
    val counts: Map<String, Int>,
    val feedback: List<AdminFeedbackItem>
)
