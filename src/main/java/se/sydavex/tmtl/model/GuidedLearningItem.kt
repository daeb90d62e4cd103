/*
 * Holds one learnable entry with its text forms, senses and recordings.
 */
package se.sydavex.tmtl.model

/**
 * resourceId defaults to id, and every other field except id has a default.
 */
data class GuidedLearningItem(
    val id: String,
    val resourceId: String = id,
    val cardId: Long? = null,
    val starred: Boolean = false,
    val type: String = "word",
    val cantonese: String = "",
    val jyutping: String = "",
    val english: String = "",
    val senses: List<String> = emptyList(),
    val recordings: List<GuidedRecording> = emptyList()
)
