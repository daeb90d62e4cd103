/*
 * Carries the same fields as ConnectCardGotoLearnAction, but invoking it runs
 * connectCardListGotoLearn instead, for the list path.
 */
package se.sydavex.tmtl

import androidx.compose.runtime.MutableState
import se.sydavex.tmtl.model.ConnectCard

class ConnectCardListGotoLearnAction(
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
     * selectedIds and visibleCards are fixed when this object is built, while the four
     * MutableState holders stay shared with the caller, so writes made during the call show up
     * there.
     */
    override fun invoke(): Any? = connectCardListGotoLearn(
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
