/*
 * Pairs source text with its translation, jyutping and admin comments.
 */
package se.sydavex.tmtl.model

data class RecordingCatalogItem(
    val id: Long,
    val sourceText: String,
    val translation: String,
    val jyutping: String,
    val adminComments: List<AdminComment> = emptyList(),
)
