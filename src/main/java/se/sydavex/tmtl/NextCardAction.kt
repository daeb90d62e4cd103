/*
 * Adapts the view model's nextCard into a no-argument callback.
 */
package se.sydavex.tmtl

internal class NextCardAction(private val viewModel: TmtlViewModel) : () -> Unit {
    override fun invoke() = viewModel.nextCard()
}
