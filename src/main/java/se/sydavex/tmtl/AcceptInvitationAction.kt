package se.sydavex.tmtl

/**
 * Forwards token, password and display name in that order.
 */
private class AcceptInvitationAction(private val viewModel: TmtlViewModel) : (String, String, String) -> Unit {
    override fun invoke(token: String, password: String, displayName: String) =
        viewModel.acceptInvitation(token, password, displayName)
}
