/*
 * One feedback entry with id, text, kind, source and status, plus optional version, timestamp and
 * context.
 */
package se.sydavex.tmtl.model

data class AdminFeedbackItem(
    val id: Long,
    val message: String,
    val kind: String,
    val source: String,
    val appVersion: String? = null,
    val status: String,
    val createdAt: String? = null,
    val context: FeedbackContext? = null
)
