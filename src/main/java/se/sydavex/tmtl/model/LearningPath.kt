package se.sydavex.tmtl.model

/**
 * Source and target language are plain strings; no format is checked here.
 */
data class LearningPath(
    val id: Long,
    val name: String,
    val sourceLanguage: String,
    val targetLanguage: String,
)
