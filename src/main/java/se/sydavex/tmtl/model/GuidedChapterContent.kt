/*
 * Groups items, sentences and dialogues into string-keyed maps, each empty by default.
 */
package se.sydavex.tmtl.model

data class GuidedChapterContent(
    val items: Map<String, GuidedLearningItem> = emptyMap(),
    val sentences: Map<String, GuidedSentence> = emptyMap(),
    val dialogues: Map<String, GuidedDialogue> = emptyMap()
)
