/*
 * Records one review with its rating, timestamp string and interval minutes.
 */
package se.sydavex.tmtl.model

data class ReviewEvent(
    val id: Long,
    val rating: String,
    val reviewedAt: String,
    val intervalMinutes: Int,
)
