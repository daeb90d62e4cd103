/*
 * Adapts the view model's logout into a no-argument callback.
 */
package se.sydavex.tmtl

internal class LogoutAction(private val viewModel: TmtlViewModel) : () -> Unit {
    override fun invoke() = viewModel.logout()
}
