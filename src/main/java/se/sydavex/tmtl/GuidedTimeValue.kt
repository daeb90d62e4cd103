/*
 * Ties an hour and minute to a sentence id and formats them zero-padded, so 9 and 5 give 09:05.
 */
package se.sydavex.tmtl

data class GuidedTimeValue(val id: String, val hour: Int, val minute: Int, val sentenceId: String) {
    val label: String get() = "%02d:%02d".format(hour, minute)
}
