/*
 * Pairs one card with a list of review events in a single value.
 */
package se.sydavex.tmtl.model

data class CardStats(
    val card: Card,
    val events: List<ReviewEvent>,
)
