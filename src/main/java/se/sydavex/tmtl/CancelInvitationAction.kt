/*
 * Adapts the view model's cancelInvitation into a no-argument callback.
 */
package se.sydavex.tmtl

internal class CancelInvitationAction(private val viewModel: TmtlViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelInvitation()
}
