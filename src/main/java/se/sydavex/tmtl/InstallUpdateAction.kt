/*
 * Adapts the view model's installUpdate into a no-argument callback.
 */
package se.sydavex.tmtl

internal class InstallUpdateAction(private val viewModel: TmtlViewModel) : () -> Unit {
    override fun invoke() = viewModel.installUpdate()
}
