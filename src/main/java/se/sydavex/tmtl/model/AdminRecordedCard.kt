/*
 * Pairs a catalog item with its recordings, which default to none, and a status that defaults to
 * "available".
 */
package se.sydavex.tmtl.model

data class AdminRecordedCard(
    val catalogItem: RecordingCatalogItem,
    val recordings: List<Recording> = emptyList(),
    val status: String = "available"
)
