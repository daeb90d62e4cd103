/*
 * Holds one attempt's outcome; each field is optional and defaults to null.
 */
package se.sydavex.tmtl.model

data class GuidedAttemptResult(
    val attemptId: String? = null,
    val feedback: String? = null,
    val reviewVariant: String? = null
)
