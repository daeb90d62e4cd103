/*
 * Holds a text plus segment, token and rule lists, all empty by default.
 */
package se.sydavex.tmtl.model

data class JyutpingAnnotation(
    val text: String,
    val segments: List<JyutpingSegment> = emptyList(),
    val tokens: List<JyutpingToken> = emptyList(),
    val rules: List<JyutpingRule> = emptyList(),
)
