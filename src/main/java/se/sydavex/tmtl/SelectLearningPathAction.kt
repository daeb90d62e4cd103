/*
 * Passes a learning path id, a Long, to the view model's selectLearningPath.
 */
package se.sydavex.tmtl

internal class SelectLearningPathAction(private val viewModel: TmtlViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) = viewModel.selectLearningPath(id)
}
