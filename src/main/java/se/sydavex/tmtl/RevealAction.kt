/*
 * Adapts the view model's reveal into a no-argument callback.
 */
package se.sydavex.tmtl

internal class RevealAction(private val viewModel: TmtlViewModel) : () -> Unit {
    override fun invoke() = viewModel.reveal()
}
