package se.sydavex.tmtl.model

import java.io.Serializable

/**
 * Identity and measured evidence for one guided-chapter attempt.
 */
data class GuidedAttemptPayload(
    val chapterVersion: Int? = null,
    val expectedGeneration: Long? = null,
    val clientAttemptId: String? = null,
    val recallGroupId: String? = null,
    val hintTypes: Set<String>? = null,
    val sectionId: String,
    val activityId: String,
    val exerciseType: String,
    val activityCursor: Int = 0,

    val learningItemId: String? = null,
    val sentenceId: String? = null,
    val referenceRecordingId: Long? = null,
    val speakerId: Long? = null,

    val firstAttemptCorrect: Boolean? = null,
    val finalCorrect: Boolean? = null,

    val selectedAnswerId: String? = null,
    val optionIds: List<String> = emptyList(),
    val replayCount: Int = 0,
    val hintLevel: Int = 0,

    val memorySelfGrade: String? = null,
    val pronunciationSelfGrade: String? = null,
    val responseTimeMs: Long? = null,

    val dialogueTurnId: String? = null,
    val userRecordingId: String? = null,
) : Serializable
