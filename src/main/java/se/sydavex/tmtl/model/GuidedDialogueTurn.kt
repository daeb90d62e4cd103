/*
 * Holds one ordered dialogue turn and its accepted sentence ids.
 */
package se.sydavex.tmtl.model

/**
 * Every field except id has a default.
 */
data class GuidedDialogueTurn(
    val id: String,
    val orderIndex: Int = 0,
    val speakerRole: String = "staff",
    val sentenceId: String? = null,
    val expectedIntent: String? = null,
    val acceptedModelSentenceIds: List<String> = emptyList()
)
