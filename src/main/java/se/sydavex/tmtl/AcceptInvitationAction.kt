package se.sydavex.tmtl

/**
 * Forwards name, password and confirmation in that order.
 */
internal class AcceptInvitationAction(private val viewModel: TmtlViewModel) : (String, String, String) -> Unit {
    override fun invoke(name: String, password: String, confirmation: String) =
        viewModel.acceptInvitation(name, password, confirmation)
}
