/*
 * Shows one spoken-recall exercise as a full-size column, with two layouts chosen by
 * compactViewport. The compact layout shows only the English prompt and a status line asking the
 * user to rotate upright. The full layout shows the prompt, an optional hint button, the revealed
 * answer once a recording exists, the recording area, playback buttons and a four-way recall grade
 * picker. All changing state arrives as MutableState objects owned by the caller and shared with
 * GuidedSpokenRecallAnswerContent, so this column recomposes from whatever values those objects
 * hold. A non-null pendingSubmission makes the answer area read-only and disables grading.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File

import se.sydavex.tmtl.model.GuidedAttemptPayload
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedRecording
import se.sydavex.tmtl.model.GuidedSentence
import se.sydavex.tmtl.network.TmtlApi

/**
 * Keeps no state of its own; every MutableState is hoisted by the caller, and this class writes
 * only four of them directly: hintVisible, qualityDetailsVisible, grade and modelHeard.
 */
internal class GuidedSpokenRecallColumnContent(
    private val compactViewport: Boolean,
    private val sentence: GuidedSentence,
    private val pendingSubmission: MutableState<GuidedAttemptPayload?>,
    private val recallSaved: MutableState<Boolean>,
    private val acceptedShortResponse: Map<String, String>?,
    private val activity: GuidedChapterActivity,
    private val qualityDetailsVisible: MutableState<Boolean>,
    private val hintVisible: MutableState<Boolean>,
    private val showCantoneseCharacters: Boolean,
    private val recorded: MutableState<Boolean>,
    private val captureActive: MutableState<Boolean>,
    private val hintTypes: MutableState<Set<String>>,
    private val cursor: MutableState<Int>,
    private val practiceTake: MutableState<Int>,
    private val api: TmtlApi?,
    private val captureNotice: MutableState<GuidedCaptureNotice?>,
    private val answerSeen: MutableState<Boolean>,
    private val modelHeard: MutableState<Boolean>,
    private val recordedFile: MutableState<File?>,
    private val grade: MutableState<String>,
    private val pronunciationGrade: MutableState<String?>,
    private val assessmentVisible: MutableState<Boolean>,
    private val modelRecordings: List<GuidedRecording>,
    private val viewModel: TmtlViewModel,
) {
    /**
     * Must be called inside a ColumnScope, and fills all the space it is given through the outer
     * Box.
     */
    @Composable
    fun ColumnScope.Content() {
        Box(modifier = Modifier.fillMaxSize()) {
            // In the compact layout there is no recording, grading or card action, so the user
            // cannot act on the sentence until the device is turned upright.
            if (compactViewport) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(16.dp, 6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        sentence.english,
                        color = Ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 21.sp,
                    )
                    Text(
                        when {
                            // Order sets priority: when a submission is pending and a recall is
                            // also saved, only the pending-review message is shown.
                            pendingSubmission.value != null -> "Review pending. Rotate upright to continue."
                            recallSaved.value -> "Recall saved. Rotate upright to practise pronunciation."
                            else -> "Rotate upright to record and grade your answer."
                        },
                        color = GuidedTextSecondary,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 15.sp,
                    )
                }
            } else {
                // In the full layout the weighted prompt area takes the leftover height above the
                // answer and grading controls, which keep their natural size.
                Column(
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The prompt area takes the remaining height and scrolls
                    // only when a short-response card may be shown.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .then(if (acceptedShortResponse != null) Modifier.verticalScroll(rememberScrollState()) else Modifier),
                        verticalArrangement = if (acceptedShortResponse != null) Arrangement.spacedBy(6.dp) else Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "Say this",
                            color = AccentDeep,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.1.sp,
                        )
                        Text(
                            sentence.english,
                            color = Ink,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = 28.sp,
                        )
                        // The short-reply note is shown only before a recording exists. If the map
                        // has no "english" key, orEmpty leaves the sentence ending in an empty
                        // reply.
                        acceptedShortResponse?.takeIf { !recorded.value }?.let { acceptedResponse ->
                            Text(
                                "When answering “Iced or hot?”, a temperature-only reply is enough: ${acceptedResponse["english"].orEmpty()}",
                                color = GuidedTextSecondary,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 18.sp,
                            )
                        }
                        // The hint button is only offered before anything has been recorded or saved.
                        if (!recorded.value && !captureActive.value && !recallSaved.value && pendingSubmission.value == null) {
                            // Only sets the flag to true; this column never sets it back to false.
                            TextButton(onClick = { hintVisible.value = true }) {
                                // The label is built from the hint types already used.
                                GuidedHintButtonLabel(hintTypes = hintTypes)
                            }
                        }
                        // This covers a recall that was saved earlier while no new recording has
                        // been made, so the user is practising pronunciation again.
                        if (!recorded.value && recallSaved.value) {
                            Text(
                                "Recall saved. Practise pronunciation again.",
                                color = GuidedTextSecondary,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                        // The answer is revealed only after recording has finished. While
                        // captureActive is true, the Cantonese, Jyutping and response card stay
                        // hidden even if recorded is already true.
                        if (recorded.value && !captureActive.value) {
                            // Characters need both the setting and a non-blank string. The
                            // Jyutping line below is shown whenever the answer is revealed,
                            // whatever the setting.
                            if (showCantoneseCharacters && sentence.cantonese.isNotBlank()) {
                                Text(
                                    sentence.cantonese,
                                    color = Ink,
                                    fontSize = 27.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                )
                            }
                            Text(sentence.jyutping, color = AccentDeep, fontSize = 17.sp, textAlign = TextAlign.Center)
                            // After recording, the full accepted response appears in a card, in
                            // place of the one-line note that was shown before recording.
                            acceptedShortResponse?.let { acceptedResponse ->
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(11.dp),
                                    colors = CardDefaults.cardColors(containerColor = Paper),
                                    border = BorderStroke(1.dp, GuidedBorder),
                                ) {
                                    GuidedCardDetails(
                                        sentence = acceptedResponse,
                                        showCantoneseCharacters = showCantoneseCharacters,
                                    )
                                }
                            }
                        }
                    }
                    // The answer content restarts whenever the activity, position, sentence or take changes.
                    key(activity.id, cursor.value, sentence.id, practiceTake.value) {
                        // The value combines the inherited read-only flag with a pending check
                        // using OR, so an outer read-only is never switched off here.
                        CompositionLocalProvider(
                            LocalGuidedReadOnly provides (LocalGuidedReadOnly.current || pendingSubmission.value != null),
                        ) {
                            // It receives the same state objects that this column reads, so values
                            // written there change what the column shows.
                            GuidedSpokenRecallAnswerContent(
                                api = api,
                                sentence = sentence,
                                captureActive = captureActive,
                                captureNotice = captureNotice,
                                hintVisible = hintVisible,
                                answerSeen = answerSeen,
                                recallSaved = recallSaved,
                                hintTypes = hintTypes,
                                modelHeard = modelHeard,
                                recordedFile = recordedFile,
                                recorded = recorded,
                                grade = grade,
                                pronunciationGrade = pronunciationGrade,
                                assessmentVisible = assessmentVisible,
                            )
                        }
                    }
                    // The same condition as the answer reveal above, so the quality, playback and
                    // grading controls appear together with the answer.
                    if (recorded.value && !captureActive.value) {
                        TextButton(
                            onClick = { qualityDetailsVisible.value = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The quality label reads the capture notice and the recorded file;
                            // tapping it only raises qualityDetailsVisible.
                            GuidedQualityButtonLabel(captureNotice = captureNotice, recordedFile = recordedFile)
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Plays the user's own recording from recordedFile; the file is passed
                            // as it is, even when null.
                            GuidedLocalAudioButton(recordedFile.value, api, Modifier.weight(1f), false)
                            // Plays the model recordings, and playing them marks modelHeard so
                            // other code reading that state can tell the model audio was heard.
                            GuidedAudioButton(
                                modelRecordings,
                                api,
                                "Play audio",
                                null,
                                false,
                                onPlay = { modelHeard.value = true },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            when {
                                // Checks run in order: a saved recall wins, then native audio,
                                // then any other hint. For example, hintTypes {"native_audio",
                                // "x"} with nothing saved gives "Practice after listening".
                                recallSaved.value -> "Recall already saved"
                                hintTypes.value.contains("native_audio") -> "Practice after listening"
                                hintTypes.value.isNotEmpty() -> "Recall with a hint"
                                else -> "Recall from memory"
                            },
                            color = Ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each pair maps the lowercase value stored in grade to its displayed
                            // label, so grade holds "again", "hard", "good" or "easy" once one is
                            // chosen.
                            for ((value, label) in listOf("again" to "Again", "hard" to "Hard", "good" to "Good", "easy" to "Easy")) {
                                // Exactly one button is highlighted when grade matches one of the
                                // four values; any other value, such as an empty string,
                                // highlights none.
                                val selected = grade.value == value
                                // Grading is disabled when the tree is read-only, when the recall
                                // is already saved, or when a submission is pending. A grade that
                                // is already chosen stays highlighted but cannot be changed.
                                OutlinedButton(
                                    onClick = { grade.value = value },
                                    modifier = Modifier.weight(1f),
                                    enabled = !LocalGuidedReadOnly.current && !recallSaved.value && pendingSubmission.value == null,
                                    shape = RoundedCornerShape(9.dp),
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        containerColor = if (selected) GuidedSuccess else PaperRaised,
                                        contentColor = if (selected) PaperRaised else Ink,
                                    ),
                                    border = androidx.compose.foundation.BorderStroke(
                                        if (selected) 2.dp else 1.dp,
                                        if (selected) GuidedSuccess else GuidedBorder,
                                    ),
                                    contentPadding = PaddingValues(2.dp, 7.dp),
                                ) {
                                    GuidedGradeButtonLabel(label = label, selected = selected)
                                }
                            }
                        }
                    }
                }
                // Declared after the column inside the same Box, so the card actions are drawn
                // over the column's top-right corner; they appear only in the full layout.
                Box(modifier = Modifier.align(Alignment.TopEnd).padding(7.dp)) {
                    // Gets the sentence's ids and starred flag along with the view model.
                    GuidedCardActions(sentence.id, sentence.cardId, sentence.starred, viewModel)
                }
            }
        }
    }

}
