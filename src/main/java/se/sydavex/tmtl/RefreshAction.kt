/*
 * Adapts the view model's refresh into a no-argument callback.
 */
package se.sydavex.tmtl

internal class RefreshAction(private val viewModel: TmtlViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
