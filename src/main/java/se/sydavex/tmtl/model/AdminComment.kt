/*
 * Holds one comment's kind and body, with an optional admin name.
 */
package se.sydavex.tmtl.model

data class AdminComment(
    val kind: String,
    val body: String,
    val adminName: String? = null
)
