/*
 * Sorts guided dialogue turns by ascending orderIndex, so a turn with orderIndex 2 comes before
 * one with orderIndex 5.
 */
package se.sydavex.tmtl.network

import java.util.Comparator

import kotlin.comparisons.compareValues

import se.sydavex.tmtl.model.GuidedDialogueTurn

class GuidedDialogueTurnOrder : Comparator<GuidedDialogueTurn> {
    override fun compare(a: GuidedDialogueTurn, b: GuidedDialogueTurn): Int {
        return compareValues(a.orderIndex, b.orderIndex)
    }
}
