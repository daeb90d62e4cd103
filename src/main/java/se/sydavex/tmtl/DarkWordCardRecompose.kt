package se.sydavex.tmtl

import androidx.compose.runtime.Composer

/**
 * Holds every argument of recomposeDarkWordCard. The flags and the changed, changed1 and defaults
 * Ints are fixed when this is built.
 */
class DarkWordCardRecompose(
    val prompt: String,
    val swedish: Boolean,
    val choices: Boolean,
    val complete: Boolean,
    val correct: Boolean,
    val primaryEnabled: Boolean,
    val secondaryEnabled: Boolean,
    val feedback: Boolean,
    val nextMeaning: Boolean,
    val onPrimary: () -> Unit,
    val onAnswer: () -> Unit,
    val onReplay: () -> Unit,
    val onNextMeaning: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : (Composer, Int) -> Any? {
    /**
     * Nine Booleans and then three Ints sit in a row, so the order must match exactly. A swap
     * still compiles.
     */
    override fun invoke(composer: Composer, force: Int): Any? = recomposeDarkWordCard(
        prompt,
        swedish,
        choices,
        complete,
        correct,
        primaryEnabled,
        secondaryEnabled,
        feedback,
        nextMeaning,
        onPrimary,
        onAnswer,
        onReplay,
        onNextMeaning,
        changed,
        changed1,
        defaults,
        composer,
        force
    )
}
