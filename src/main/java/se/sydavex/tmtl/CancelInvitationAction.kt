package se.sydavex.tmtl

/**
 * Stable function object that cancels the invitation flow with no arguments.
 */
private class CancelInvitationAction(private val viewModel: TmtlViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelInvitation()
}
