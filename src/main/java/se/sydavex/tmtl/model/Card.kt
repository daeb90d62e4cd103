/*
 * Holds one study card as an immutable value: text, translation and jyutping, optional audio and
 * admin material, tags and chapters, review counters, and links to related sentences and words.
 */
package se.sydavex.tmtl.model

/**
 * Only id, sourceText, translation and jyutping lack defaults, so those four alone build a card;
 * because every field is a val, changing one means copy().
 */
data class Card(
    val id: Long,
    val contentType: String = "word",
    val sourceText: String,
    val translation: String,
    val jyutping: String,
    val jyutpingAnnotation: JyutpingAnnotation? = null,
    val notes: String? = null,
    val examples: String? = null,
    val sourceAudioUrl: String? = null,
    val userRecordingUrl: String? = null,
    val recordings: List<Recording> = emptyList(),
    val adminRecordingUrl: String? = null,
    val adminRecordings: List<Recording> = emptyList(),
    val adminComments: List<AdminComment> = emptyList(),
    val adminAudioRequested: Boolean = false,
    val hasAudio: Boolean = false,
    val starred: Boolean = false,
    val tags: List<Tag> = emptyList(),
    val chapters: List<Chapter> = emptyList(),
    val learningPath: LearningPath? = null,
    val reviewCount: Int = 0,
    val correctCount: Int = 0,
    val incorrectCount: Int = 0,
    val intervalMinutes: Int = 0,
    val sentenceConnections: List<CardConnection> = emptyList(),
    val wordConnections: List<CardConnection> = emptyList(),
)
