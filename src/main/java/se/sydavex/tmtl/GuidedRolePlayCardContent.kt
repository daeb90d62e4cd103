/*
 * Renders one role-play turn of a guided chapter as a scrollable card: the prompt and its audio, a
 * recorder for the learner's reply, and, once a reply exists, its playback, the example replies
 * and a three-way grade picker. The class keeps no state of its own. Capture status, the recorded
 * file, the recorded flag, the grade and the turn cursor are MutableState holders passed in and
 * shared with the caller, so writes made here recompose both sides. A finished recording sets the
 * recorded flag and clears the grade, which reveals the comparison section; only the grade buttons
 * set a grade.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File

import se.sydavex.tmtl.audio.RecordingQuality
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedDialogueTurn
import se.sydavex.tmtl.model.GuidedSentence
import se.sydavex.tmtl.network.TmtlApi

/**
 * Cursor is zero-based, so a cursor of 0 with four turns reads "Turn 1 of 4".
 */
internal class GuidedRolePlayCardContent(
    private val prompt: GuidedSentence?,
    private val turns: List<GuidedDialogueTurn>,
    private val turn: GuidedDialogueTurn,
    private val activity: GuidedChapterActivity,
    private val api: TmtlApi,
    private val models: List<GuidedSentence>,
    private val captureActive: MutableState<Boolean>,
    private val recordedFile: MutableState<File?>,
    private val recorded: MutableState<Boolean>,
    private val grade: MutableState<String?>,
    private val cursor: MutableState<Int>,
    private val showCantoneseCharacters: Boolean,
    private val viewModel: TmtlViewModel
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) = columnScope.run {
        Box(Modifier.fillMaxSize()) {
            // Only this inner column scrolls, so a long list of examples stays reachable while the
            // outer Box keeps the card actions pinned in place.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Turn ${cursor.value + 1} of ${turns.size} · ${turn.speakerRole}", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = AccentDeep)
                if (prompt != null) {
                    Text("Conversation prompt", color = GuidedTextSecondary, fontSize = 12.sp)
                    // The prompt's play button is hidden while captureActive is true, so prompt
                    // audio cannot be started during a recording.
                    if (!captureActive.value) {
                        GuidedAudioButton(prompt.recordings, api, label = "Play audio")
                    }
                    Text(prompt.english, color = Ink, fontSize = 18.sp, textAlign = TextAlign.Center, lineHeight = 24.sp)
                }
                // The instructions show only until the first take of this turn is recorded.
                if (!recorded.value) {
                    Text(
                        "Record one natural reply. Afterward, compare it with several valid examples; your wording does not need to match exactly.",
                        color = GuidedTextSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp
                    )
                }
                // Keying on the activity, cursor and turn id drops the recorder's remembered state
                // whenever any of them changes, so each turn starts with fresh controls.
                key(activity.id, cursor.value, turn.id) {
                    GuidedRecordingControls(
                        api = api,
                        label = "Record your reply",
                        // Jyutping of the example reply with the most syllables
                        jyutping = models.maxByOrNull { RecordingQuality.syllables(it.jyutping) }?.jyutping.orEmpty(),
                        onCapturingChange = { captureActive.value = it },
                        onRecorded = {
                            recordedFile.value = it
                            recorded.value = true
                            grade.value = null
                        }
                    )
                }
                // The comparison is hidden while a new capture runs, so a re-record replaces the
                // old playback only once it finishes.
                if (recorded.value && !captureActive.value) {
                    GuidedLocalAudioButton(recordedFile.value, api, Modifier.fillMaxWidth())
                    Text("Valid example replies", fontWeight = FontWeight.SemiBold, color = Ink, fontSize = 13.sp)
                    Text(
                        "Compare the meaning and rhythm. You did not need to use the exact wording below.",
                        color = GuidedTextSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 17.sp
                    )
                    models.forEach { model ->
                        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(11.dp), colors = CardDefaults.cardColors(containerColor = Paper), border = BorderStroke(1.dp, GuidedBorder)) {
                            GuidedSentenceCardContent(model, api, showCantoneseCharacters, viewModel)
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Ready to continue?", Modifier.weight(1f), color = Ink, fontSize = 13.sp)
                        // The grade stores the lowercase key, not the label; a button counts as
                        // selected when the stored key equals its key, and tapping it again leaves
                        // it selected.
                        listOf("again" to "Again", "good" to "Good", "easy" to "Easy").forEach { (value, label) ->
                            val selected = grade.value == value
                            // When LocalGuidedReadOnly is true the buttons are disabled, so a
                            // stored grade is still shown but cannot be changed.
                            OutlinedButton(
                                { grade.value = value }, enabled = !LocalGuidedReadOnly.current, shape = RoundedCornerShape(8.dp),
                                contentPadding = PaddingValues(horizontal = 7.dp, vertical = 6.dp),
                                colors = ButtonDefaults.outlinedButtonColors(containerColor = if (selected) GuidedSuccess else PaperRaised, contentColor = if (selected) PaperRaised else Ink),
                                border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) GuidedSuccess else GuidedBorder)
                            ) { GuidedRoleButtonLabel(label, selected) }
                        }
                    }
                }
            }
            // The actions overlay the top-end corner only when a prompt exists, since they need
            // its id, card id and starred flag.
            if (prompt != null) {
                Box(Modifier.align(Alignment.TopEnd).padding(7.dp)) { GuidedCardActions(prompt.id, prompt.cardId, prompt.starred, viewModel) }
            }
        }
    }
}
