/*
 * Points to a related card by id, carrying just its source text, translation and jyutping.
 */
package se.sydavex.tmtl.model

data class CardConnection(
    val id: Long,
    val sourceText: String,
    val translation: String,
    val jyutping: String,
)
