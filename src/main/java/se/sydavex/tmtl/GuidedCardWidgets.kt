/*
 * Shared building blocks of the guided player: a row showing a word or sentence with its audio and
 * star, the labels of role, grade and hint buttons, and the answer section of a spoken recall.
 * Words and sentences both go through GuidedEntryRow, which stacks GuidedCardDetails and
 * GuidedAudioButton in a column beside GuidedCardActions. The spoken-recall section keeps no state
 * of its own. It reads and writes the MutableState holders its caller remembers, so the caller's
 * save and continue logic sees every take, hint and grade. LocalGuidedReadOnly is false unless
 * provided; when true it disables the star and grade buttons and hides the recording controls.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File

import se.sydavex.tmtl.model.GuidedRecording
import se.sydavex.tmtl.model.GuidedSentence
import se.sydavex.tmtl.network.TmtlApi

/**
 * True while the guided player cannot save anything (offline or syncing); answer, grade and star
 * controls are disabled then.
 */
internal val LocalGuidedReadOnly: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** A guided sentence inside a card: its text, its audio and its star. */
@Composable
internal fun GuidedSentenceCardContent(
    sentence: GuidedSentence,
    api: TmtlApi?,
    showCantoneseCharacters: Boolean,
    viewModel: TmtlViewModel,
) = GuidedEntryRow(
    sentence.id, sentence.cardId, sentence.starred,
    mapOf("cantonese" to sentence.cantonese, "jyutping" to sentence.jyutping, "english" to sentence.english),
    sentence.recordings, api, showCantoneseCharacters, viewModel,
)

/** A guided word or sentence in a card: its [texts] (as GuidedCardDetails takes them), its audio and its star. */
@Composable
internal fun GuidedEntryRow(
    id: String,
    cardId: Long?,
    starred: Boolean,
    texts: Map<String, String>,
    recordings: List<GuidedRecording>,
    api: TmtlApi?,
    showCantoneseCharacters: Boolean,
    viewModel: TmtlViewModel,
) {
    // The texts take the remaining width, and the star sits at the top right, level with the first
    // line.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            GuidedCardDetails(texts, showCantoneseCharacters)
            // No play button is drawn for an entry without recordings.
            if (recordings.isNotEmpty()) {
                GuidedAudioButton(recordings, api, "Play audio", modifier = Modifier.padding(start = 12.dp, bottom = 10.dp))
            }
        }
        GuidedCardActions(id, cardId, starred, viewModel)
    }
}

/**
 * The "cantonese", "jyutping" and "english" entries of a card; blank or missing entries are left
 * out, and the characters only show when the user wants them.
 */
@Composable
internal fun GuidedCardDetails(sentence: Map<String, String>, showCantoneseCharacters: Boolean) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // A missing key gives null and skips the line just as a blank value does; the characters
        // also need the user setting to be on.
        sentence["cantonese"]?.takeIf { showCantoneseCharacters && it.isNotBlank() }?.let {
            Text(it, color = Ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        }
        sentence["jyutping"]?.takeIf { it.isNotBlank() }?.let { Text(it, color = AccentDeep, fontSize = 15.sp) }
        sentence["english"]?.takeIf { it.isNotBlank() }?.let { Text(it, color = GuidedTextSecondary, fontSize = 14.sp) }
    }
}

/** The star of a guided word or sentence; the view model maps the id to its resource. */
@Composable
internal fun GuidedCardActions(id: String, cardId: Long?, starred: Boolean, viewModel: TmtlViewModel) {
    // The view model gets the id together with the starred value shown at the time of the tap.
    IconButton(onClick = { viewModel.toggleGuidedStar(id, starred) }, enabled = !LocalGuidedReadOnly.current) {
        Icon(
            if (starred) Icons.Filled.Star else Icons.Outlined.StarBorder,
            contentDescription = if (starred) "Unstar" else "Star",
            tint = Accent,
        )
    }
}

@Composable
internal fun GuidedRoleButtonLabel(label: String, selected: Boolean) {
    // Selection is shown by weight alone; the surrounding button supplies the colours.
    Text(label, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
}

@Composable
internal fun GuidedGradeButtonLabel(label: String, selected: Boolean) {
    // Same as the role label, but centred, since the four grade buttons share one row at equal
    // width.
    Text(label, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Center)
}

@Composable
internal fun GuidedHintButtonLabel(hintTypes: MutableState<Set<String>>) {
    // The text changes as soon as hintTypes holds any entry, whichever hint it was.
    Text(if (hintTypes.value.isEmpty()) "Need a hint?" else "Another hint", color = AccentDeep, fontSize = 13.sp)
}

/**
 * The answer part of a spoken recall: recording the answer, the hint dialog (Jyutping or the model
 * audio, each remembered in hintTypes), the capture notice and the pronunciation self-grade.
 */
@Composable
internal fun GuidedSpokenRecallAnswerContent(
    api: TmtlApi?,
    sentence: GuidedSentence,
    captureActive: MutableState<Boolean>,
    captureNotice: MutableState<GuidedCaptureNotice?>,
    hintVisible: MutableState<Boolean>,
    answerSeen: MutableState<Boolean>,
    recallSaved: MutableState<Boolean>,
    hintTypes: MutableState<Set<String>>,
    modelHeard: MutableState<Boolean>,
    recordedFile: MutableState<File?>,
    recorded: MutableState<Boolean>,
    grade: MutableState<String>,
    pronunciationGrade: MutableState<String?>,
    assessmentVisible: MutableState<Boolean>,
) {
    // Read once for the whole section: it hides the recording controls and disables the grade
    // buttons.
    val readOnly = LocalGuidedReadOnly.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Jyutping hint shows only before the first take; once recorded is true it stays
        // hidden, also while recording again.
        if ("jyutping" in hintTypes.value && !recorded.value) {
            Text(sentence.jyutping, color = AccentDeep, fontSize = 15.sp, textAlign = TextAlign.Center)
        }
        // In read-only mode no take can be made, so the pronunciation check below only appears for
        // a take made earlier.
        if (!readOnly) {
            // Starting a capture clears any old notice. A finished take stores the file, marks the
            // answer as seen and drops the pronunciation grade, so every new take has to be graded
            // again.
            GuidedRecordingControls(
                api = api,
                label = if (recorded.value) "Record again" else "Record your answer",
                jyutping = sentence.jyutping,
                onCapturingChange = { capturing ->
                    captureActive.value = capturing
                    if (capturing) captureNotice.value = null
                },
                onRecorded = { file ->
                    recordedFile.value = file
                    recorded.value = true
                    answerSeen.value = true
                    pronunciationGrade.value = null
                },
            )
        }
        // While a notice is set, its label shows above its detail.
        captureNotice.value?.let { notice ->
            Text(notice.label, color = Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(notice.detail, color = GuidedTextSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
        // The check waits until a take exists and no capture is running.
        if (recorded.value && !captureActive.value) {
            TextButton(onClick = { assessmentVisible.value = !assessmentVisible.value }) {
                Text(if (assessmentVisible.value) "Hide pronunciation check" else "Check your pronunciation", color = AccentDeep, fontSize = 13.sp)
            }
            if (assessmentVisible.value) {
                Text("How close was your pronunciation to the model?", color = Ink, fontSize = 13.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The first value of each pair is what pronunciationGrade stores and the save
                    // later sends; the second is the button text.
                    for ((value, label) in listOf("again" to "Again", "hard" to "Hard", "good" to "Good", "easy" to "Easy")) {
                        val selected = pronunciationGrade.value == value
                        // Once recallSaved is set the grades lock, leaving the saved choice on
                        // screen.
                        OutlinedButton(
                            onClick = { pronunciationGrade.value = value },
                            modifier = Modifier.weight(1f),
                            enabled = !readOnly && !recallSaved.value,
                            shape = RoundedCornerShape(9.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = if (selected) GuidedSuccess else PaperRaised,
                                contentColor = if (selected) PaperRaised else Ink,
                            ),
                            border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) GuidedSuccess else GuidedBorder),
                            contentPadding = PaddingValues(2.dp, 7.dp),
                        ) {
                            GuidedGradeButtonLabel(label = label, selected = selected)
                        }
                    }
                }
            }
        }
    }
    // The dialog is drawn after the column, not inside it. It stays open until it is closed or
    // dismissed, or until a Jyutping hint is taken.
    if (hintVisible.value) {
        AlertDialog(
            onDismissRequest = { hintVisible.value = false },
            title = { Text("Hint", color = Ink) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // hintTypes is a set, so taking the same hint twice adds nothing; the two hint
                    // kinds here, "jyutping" and "native_audio", are the only entries this dialog
                    // adds.
                    TextButton(onClick = {
                        hintTypes.value = hintTypes.value + "jyutping"
                        hintVisible.value = false
                    }) { Text("Show the Jyutping", color = AccentDeep) }
                    // Hearing the model turns the recall into practice after listening.
                    GuidedAudioButton(
                        sentence.recordings,
                        api,
                        "Hear the model",
                        onPlay = {
                            modelHeard.value = true
                            hintTypes.value = hintTypes.value + "native_audio"
                        },
                    )
                }
            },
            confirmButton = { TextButton(onClick = { hintVisible.value = false }) { Text("Close", color = Muted) } },
            containerColor = PaperRaised,
        )
    }
}
