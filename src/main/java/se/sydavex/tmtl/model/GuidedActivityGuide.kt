/*
 * Provides the on-screen instructions for each guided activity type, as a goal plus ordered steps.
 * `guidedActivityGuide` maps a type string to fixed text with an exact, case-sensitive `when`
 * match. Any string it does not recognise, including one that differs only in case, gets a generic
 * one-step guide. The `guidedActivityTypes` set holds the same twelve strings as the `when`
 * branches, but the function never reads that set.
 */
package se.sydavex.tmtl.model

/**
 * `goal` is a short headline and `steps` are shown in list order. Each named type gets two steps
 * and the fallback gets one, so callers must not assume a fixed number of steps.
 */
data class GuidedActivityGuide(
    val goal: String,
    val steps: List<String>,
)

/**
 * Every string here has its own branch in `guidedActivityGuide`, but that function does not
 * consult this set. A new activity type therefore needs an entry here and a branch there, or it
 * silently shows the generic guide.
 */
val guidedActivityTypes = setOf(
    "dialogue_gist", "flashcards", "audio_to_english_multiple_choice",
    "connect_words", "phrase_cards", "word_and_phrase_detail",
    "sentence_audio_multiple_choice", "time_match", "spoken_recall", "scripted_role_play",
    "exit_challenge", "chapter_summary",
)

/** Explains the immediate task for the given activity type. */
fun guidedActivityGuide(activityType: String): GuidedActivityGuide = when (activityType) {
    "flashcards" -> GuidedActivityGuide(
        "Learn each sound and meaning",
        listOf("Play the sound before revealing the answer.", "Reveal the meaning, compare it, then move to the next item."),
    )
    "sentence_audio_multiple_choice" -> GuidedActivityGuide(
        "Understand one complete sentence",
        listOf("Play the sentence audio.", "Choose the matching English meaning or intent. Use the Jyutping hint if you need support."),
    )
    "audio_to_english_multiple_choice" -> GuidedActivityGuide(
        "Recognize one spoken item",
        listOf("Play the single audio prompt.", "Choose its English meaning. A missed item returns later."),
    )
    "connect_words" -> GuidedActivityGuide(
        "Match meaning with Cantonese",
        listOf("Choose one English option, then one Cantonese option.", "A correct pair disappears. A wrong pair can be tried again."),
    )
    "time_match" -> GuidedActivityGuide(
        "Connect the time you see and hear",
        listOf("Use the clock or play the Cantonese prompt.", "Choose the matching time. The prompt direction changes between questions."),
    )
    "spoken_recall" -> GuidedActivityGuide(
        "Answer before hearing the model",
        listOf("Read the English prompt and record your Cantonese response.", "After recording, reveal the model and grade your attempt."),
    )
    "scripted_role_play" -> GuidedActivityGuide(
        "Respond in the conversation",
        listOf("Play the other speaker’s prompt, then record a natural response.", "Compare with a valid model response and grade your attempt."),
    )
    "phrase_cards" -> GuidedActivityGuide(
        "Notice the reusable pattern",
        listOf("Read the pattern and its building-block cards.", "Play each model, then compare the complete example sentences."),
    )
    "word_and_phrase_detail" -> GuidedActivityGuide(
        "Hear the item in context",
        listOf("Review the item, its pronunciation, and its meaning.", "Then play the complete example sentence before continuing."),
    )
    "dialogue_gist" -> GuidedActivityGuide(
        "Understand the scene",
        listOf("Play each message from top to bottom. Together they form one short conversation.", "Then answer the question below using what you heard."),
    )
    "exit_challenge" -> GuidedActivityGuide(
        "Transfer the complete exchange",
        listOf("Listen to a complete message and identify its purpose.", "Continue to the next prompt, record a fitting Cantonese response, play it back, then compare with the model."),
    )
    "chapter_summary" -> GuidedActivityGuide(
        "Review what you completed",
        listOf("Read which skills you practiced.", "Finish the chapter when you are ready to leave the cycle."),
    )
    else -> GuidedActivityGuide("Complete this activity", listOf("Follow the prompt below, then continue to the next step."))
}
