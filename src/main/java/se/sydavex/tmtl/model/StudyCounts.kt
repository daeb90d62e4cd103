/*
 * Holds due, starred and connect-ready counts, each zero unless given.
 */
package se.sydavex.tmtl.model

data class StudyCounts(
    val due: Int = 0,
    val starred: Int = 0,
    val connectReady: Int = 0,
)
