package se.sydavex.tmtl

/**
 * Stable function object that dismisses the update prompt with no arguments.
 */
private class DismissUpdateAction(private val viewModel: TmtlViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissUpdate()
}
