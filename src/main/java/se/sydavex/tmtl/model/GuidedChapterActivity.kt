/*
 * Describes one activity linked to a section by sectionId; only id, sectionId and type lack
 * defaults.
 */
package se.sydavex.tmtl.model

data class GuidedChapterActivity(
    val id: String,
    val sectionId: String,
    val type: String,
    val orderIndex: Int = 0,
    val contentReferences: Map<String, List<String>> = emptyMap(),
    val settings: Map<String, String> = emptyMap(),
    val completionRule: String = ""
)
