/*
 * State for one tab: counts, card lists and an optional missing card, where every field except tab
 * defaults to zero, empty or null.
 */
package se.sydavex.tmtl.model

data class AdminWorkspace(
    val tab: String,
    val allCount: Int = 0,
    val requestedCount: Int = 0,
    val completeCount: Int = 0,
    val cards: List<AdminRecordedCard> = emptyList(),
    val missingCount: Int = 0,
    val missingCard: Card? = null,
    val recordedCards: List<AdminRecordedCard> = emptyList()
)
