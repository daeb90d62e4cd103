package se.sydavex.tmtl.model

import java.util.Locale

/**
 * normalizeCardContentType only ever returns one of these two.
 */
const val CARD_CONTENT_TYPE_WORD = "word"
const val CARD_CONTENT_TYPE_SENTENCE = "sentence"

// Anything that is not "sentence" (after trimming, case-insensitive), including null, counts as a word.
fun normalizeCardContentType(value: String?): String {
    // Locale.ROOT keeps the lowercasing independent of the device locale.
    return when (value?.trim()?.lowercase(Locale.ROOT)) {
        CARD_CONTENT_TYPE_SENTENCE -> CARD_CONTENT_TYPE_SENTENCE
        else -> CARD_CONTENT_TYPE_WORD
    }
}
