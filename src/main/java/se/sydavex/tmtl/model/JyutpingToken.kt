/*
 * Text flagged as syllable or not (default false), with segments, empty by default.
 */
package se.sydavex.tmtl.model

data class JyutpingToken(
    val text: String,
    val isSyllable: Boolean = false,
    val segments: List<JyutpingSegment> = emptyList(),
)
