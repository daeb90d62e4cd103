package se.sydavex.tmtl.model

/** One guided practice sentence plus its linked item ids and recordings. */
data class GuidedSentence(
    val id: String,
    val resourceId: String = id,
    val cardId: Long? = null,
    val starred: Boolean = false,
    val cantonese: String = "",
    val jyutping: String = "",
    val english: String = "",
    val communicativeIntent: String = "",
    val linkedItemIds: List<String> = emptyList(),
    val recordings: List<GuidedRecording> = emptyList(),
)
