/*
 * Adapts the view model's openInvitation into a no-argument callback.
 */
package se.sydavex.tmtl

internal class OpenInvitationAction(private val viewModel: TmtlViewModel) : () -> Unit {
    override fun invoke() = viewModel.openInvitation()
}
