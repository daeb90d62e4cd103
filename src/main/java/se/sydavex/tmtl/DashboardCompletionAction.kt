package se.sydavex.tmtl

import androidx.compose.runtime.MutableState

/**
 * Adapts a callback that takes two Strings to onDashboardLearningComplete, supplying the model and
 * completion states.
 */
class DashboardCompletionAction(
    val model: TmtlViewModel,
    val completedScore: MutableState<String?>,
    val completedScoreType: MutableState<*>,
    val completedRecap: MutableState<*>,
    val completedTitle: MutableState<String?>,
    val completedPath: MutableState<String?>
) : (String, String) -> Any? {
    /**
     * first and second go after the captured fields, in that order.
     */
    override fun invoke(first: String, second: String): Any? = onDashboardLearningComplete(
        model,
        completedScore,
        completedScoreType,
        completedRecap,
        completedTitle,
        completedPath,
        first,
        second
    )
}
