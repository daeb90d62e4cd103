/*
 * Describes one rule; example fields and ipa default to empty strings, colorIndex to zero.
 */
package se.sydavex.tmtl.model

data class JyutpingRule(
    val id: String,
    val title: String,
    val category: String,
    val summary: String,
    val instruction: String,
    val example: String = "",
    val exampleBefore: String = "",
    val exampleFocus: String = "",
    val exampleAfter: String = "",
    val ipa: String = "",
    val colorIndex: Int = 0,
)
