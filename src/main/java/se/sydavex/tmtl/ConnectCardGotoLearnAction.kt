/*
 * Bundles a card, the selected ids, the visible cards and four mutable screen-state holders into a
 * no-argument function that runs connectCardGotoLearn with them.
 */
package se.sydavex.tmtl

import androidx.compose.runtime.MutableState
import se.sydavex.tmtl.model.ConnectCard

class ConnectCardGotoLearnAction(
    val card: ConnectCard,
    val selectedIds: Set<String>,
    val model: TmtlViewModel,
    val visibleCards: List<ConnectCard>,
    val revealed: MutableState<String?>,
    val answers: MutableState<Map<String, String>>,
    val matchSelection: MutableState<String?>,
    val matchedLeft: MutableState<Map<String, String>>
) : () -> Any? {
    /**
     * The MutableState holders are passed as the same objects the caller supplied, so any writes
     * connectCardGotoLearn makes land in the caller's state.
     */
    override fun invoke(): Any? = connectCardGotoLearn(
        card,
        selectedIds,
        model,
        visibleCards,
        revealed,
        answers,
        matchSelection,
        matchedLeft
    )
}
