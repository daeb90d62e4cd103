package se.sydavex.tmtl

/**
 * Forwards the selected learning path id unchanged to the view model.
 */
private class SelectLearningPathAction(private val viewModel: TmtlViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) = viewModel.selectLearningPath(id)
}
