/*
 * Wraps setShowCantoneseCharacters as a (Boolean) -> Unit function, passing each flag straight to
 * the view model.
 */
package se.sydavex.tmtl

internal class SetShowCantoneseCharactersFunction(private val receiver: TmtlViewModel) : (Boolean) -> Unit {
    override operator fun invoke(show: Boolean) {
        receiver.setShowCantoneseCharacters(show)
    }
}
