/*
 * Immutable tag record holding a numeric id and a name; equality compares both fields.
 */
package se.sydavex.tmtl.model

data class Tag(
    val id: Long,
    val name: String
)
