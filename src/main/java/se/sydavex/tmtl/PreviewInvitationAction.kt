/*
 * Passes one token string unchanged to the view model's previewInvitation.
 */
package se.sydavex.tmtl

internal class PreviewInvitationAction(private val viewModel: TmtlViewModel) : (String) -> Unit {
    override fun invoke(token: String) = viewModel.previewInvitation(token)
}
