/*
 * Dialogue made of turns; purpose defaults empty, and both roles default null.
 */
package se.sydavex.tmtl.model

data class GuidedDialogue(
    val id: String,
    val purpose: String = "",
    val learnerRole: String? = null,
    val systemRole: String? = null,
    val turns: List<GuidedDialogueTurn> = emptyList()
)
