/*
 * Passes username, then password, unchanged to the view model's login.
 */
package se.sydavex.tmtl

internal class LoginAction(private val viewModel: TmtlViewModel) : (String, String) -> Unit {
    override fun invoke(username: String, password: String) = viewModel.login(username, password)
}
