/*
 * Adapts the view model's dismissUpdate into a no-argument callback.
 */
package se.sydavex.tmtl

internal class DismissUpdateAction(private val viewModel: TmtlViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissUpdate()
}
