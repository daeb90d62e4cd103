/*
 * Pairs a piece of text with an optional ruleId, null by default.
 */
package se.sydavex.tmtl.model

data class JyutpingSegment(
    val text: String,
    val ruleId: String? = null,
)
