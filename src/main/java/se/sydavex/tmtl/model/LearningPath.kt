package se.sydavex.tmtl.model

/**
 * Source and target language are plain strings; no format is checked here. Writing system and
 * variant are optional labels and default to null.
 */
data class LearningPath(
    val id: Long,
    val name: String,
    val sourceLanguage: String,
    val targetLanguage: String,
    val writingSystem: String? = null,
    val variant: String? = null,
)
