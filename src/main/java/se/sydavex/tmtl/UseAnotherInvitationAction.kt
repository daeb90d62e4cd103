package se.sydavex.tmtl

/**
 * Adapts the view model's openInvitation into a no-argument callback.
 */
internal class UseAnotherInvitationAction(private val viewModel: TmtlViewModel) : () -> Unit {
    override fun invoke() = viewModel.openInvitation()
}
