/*
 * Shows a study session built from AppState and TmtlViewModel. StudyScreen reads the visible card
 * and its revealed flag from the state, draws the optional scope picker, then the card face and
 * the buttons that suit the revealed flag. Each tap (rating, reveal, skip, scope, chapter, star,
 * audio request, note save) is sent to the view model, and the screen redraws when a new state
 * arrives. StudyCard also keeps local state for the note editor, keyed by card id, and plays
 * reference audio through the api.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.Recording
import se.sydavex.tmtl.model.StudyScope
import se.sydavex.tmtl.model.visibleStudyCard
import se.sydavex.tmtl.model.visibleStudyRevealed
import se.sydavex.tmtl.network.TmtlApi

/**
 * One flashcard at a time: the source text first, the Cantonese, Jyutping and audio once revealed,
 * then a rating. The scope picker and the Connect entry show only when showScope is true; chapter
 * practice passes false. onCardIssue reports an issue with the card.
 */
@Composable
fun StudyScreen(
    state: AppState,
    viewModel: TmtlViewModel,
    api: TmtlApi,
    showScope: Boolean = true,
    onCardIssue: (Card) -> Unit,
) {
    // Null means nothing is left to show in the current scope; the else branch below handles that
    // case.
    val card = state.visibleStudyCard()
    val revealed = state.visibleStudyRevealed()
    // A missing user, or a null flag, counts as showing the characters; only an explicit false
    // hides them.
    val showCantoneseCharacters = state.user?.showCantoneseCharacters != false
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Chapter practice passes false, so it shows the card alone without the scope chips or the
        // Connect entry.
        if (showScope) {
            StudyScopePicker(state, viewModel)
        }
        if (card == null) {
            // Chapter scope with no chapter chosen asks for a chapter; every other empty case,
            // such as a repetition scope with nothing due, gets the general message.
            Text(
                text = if (state.studyScope == StudyScope.CHAPTER && state.selectedChapter == null) {
                    "Pick a chapter to study."
                } else {
                    "Nothing to study here right now."
                },
                color = Muted,
                modifier = Modifier.padding(vertical = 24.dp),
            )
        } else {
            // The revealed flag controls both what the card face shows and which buttons appear
            // below it.
            StudyCard(card, revealed, showCantoneseCharacters, viewModel, api, onCardIssue)
            if (revealed) {
                // "again" brings the card back in this scope; "known" is the rating the card
                // stats count as known.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    OutlinedButton(
                        onClick = { viewModel.review("again") },
                        modifier = Modifier.weight(1f),
                    ) { Text("Again") }
                    Button(
                        onClick = { viewModel.review("known") },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Accent),
                    ) { Text("Known") }
                }
            } else {
                // The action object is remembered per view model, so onClick keeps the same object
                // across recompositions instead of a new lambda each time.
                Button(
                    onClick = remember(viewModel) { RevealAction(viewModel) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Accent),
                ) { Text("Reveal") }
            }
            // Skip is shown whether or not the card is revealed.
            TextButton(
                onClick = remember(viewModel) { NextCardAction(viewModel) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Skip", color = Muted) }
        }
    }
}

/**
 * Scope chips with their counts, the chapter chips when chapter scope is chosen, and the entry to
 * the Connect game with its ready count.
 */
@Composable
private fun StudyScopePicker(state: AppState, viewModel: TmtlViewModel) {
    // Only repetition and starred carry counts, read from the state at each recomposition; the
    // chip order is fixed by this list.
    val scopes = listOf(
        StudyScope.REPETITION to "Repetition · ${state.repetitionDueCount}",
        StudyScope.STARRED to "Starred · ${state.starredCount}",
        StudyScope.ALL to "All",
        StudyScope.CHAPTER to "Chapter",
    )
    // The chip row scrolls sideways rather than wrapping on narrow screens, and each row keeps its
    // own scroll state.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        scopes.forEach { (scope, label) ->
            FilterChip(
                selected = state.studyScope == scope,
                onClick = { viewModel.selectStudyScope(scope) },
                label = { Text(label) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = AccentSoft,
                    selectedLabelColor = AccentDeep,
                ),
            )
        }
    }
    // Chapter chips appear only in chapter scope. A chip counts as selected when its id matches,
    // so a chapter object rebuilt with the same id still shows as selected.
    if (state.studyScope == StudyScope.CHAPTER) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            state.chapters.forEach { chapter ->
                FilterChip(
                    selected = state.selectedChapter?.id == chapter.id,
                    onClick = { viewModel.studyChapter(chapter) },
                    label = { Text(chapter.name) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = AccentSoft,
                        selectedLabelColor = AccentDeep,
                    ),
                )
            }
        }
    }
    // The Connect entry shows whenever the picker does, even when its ready count is 0.
    OutlinedButton(
        onClick = { viewModel.openConnect() },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Connect words · ${state.connectReadyCount}") }
}

/**
 * The card face. Star and report sit beside the source text; the answer, audio, audio request
 * and private note appear once revealed.
 */
@Composable
private fun StudyCard(
    card: Card,
    revealed: Boolean,
    showCantoneseCharacters: Boolean,
    viewModel: TmtlViewModel,
    api: TmtlApi,
    onCardIssue: (Card) -> Unit,
) {
    // Both values are keyed by card.id. Moving to another card resets the draft and closes the
    // editor, while a refreshed copy of the same card keeps them.
    val noteDraft = remember(card.id) { mutableStateOf("") }
    val noteEditorOpen = remember(card.id) { mutableStateOf(false) }
    // The full name is needed because the imported model Card would otherwise shadow the Material
    // Card.
    androidx.compose.material3.Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(17.dp),
        colors = CardDefaults.cardColors(containerColor = PaperRaised),
        border = BorderStroke(1.dp, Line),
    ) {
        // The smaller end padding leaves room for the icon buttons at the edge; the buttons below
        // add their own 10 dp end padding to line up with the text.
        Column(
            modifier = Modifier.padding(start = 18.dp, top = 10.dp, end = 8.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = card.sourceText,
                    modifier = Modifier.weight(1f),
                    color = Ink,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The action is rebuilt whenever the card changes, so after a star toggle it acts
                // on the updated card. StarToggleIcon(card) returns a composable that is called at
                // once.
                IconButton(onClick = remember(viewModel, card) { ToggleStarAction(ToggleStarFunction(viewModel), card) }) {
                    StarToggleIcon(card)()
                }
                // Issues go to the caller through onCardIssue, not to the view model.
                IconButton(onClick = remember(onCardIssue, card) { IssueCardAction(onCardIssue, card) }) {
                    CardIssueIcon()
                }
            }
            if (revealed) {
                // The translation shows only with characters on, but Jyutping shows either way and
                // gets the flag to decide its own form.
                if (showCantoneseCharacters) {
                    Text(text = card.translation, color = Ink, fontSize = 22.sp)
                }
                JyutpingRuleText(card = card, color = Accent, showCantoneseCharacters = showCantoneseCharacters)
                // The same reference audio list as the card detail: admin recordings, then the
                // admin URL and the source audio, without duplicates.
                val urls = (card.adminRecordings.map(Recording::url) + listOfNotNull(
                    card.adminRecordingUrl,
                    card.sourceAudioUrl,
                )).distinct()
                // With recordings [a, b], admin URL a and no source audio, the list is [a, b].
                // When it is empty, the request button is shown in its place.
                if (urls.isNotEmpty()) {
                    RecordingPlayButton(urls = urls, api = api, modifier = Modifier.padding(end = 10.dp).fillMaxWidth(), label = "Play audio")
                } else {
                    // The button stays disabled once the card records that audio was requested.
                    // The label composable is called with this row scope as its receiver.
                    OutlinedButton(
                        onClick = { viewModel.requestRecording(card) },
                        modifier = Modifier.padding(end = 10.dp).fillMaxWidth(),
                        enabled = !card.adminAudioRequested,
                        content = { RequestAudioLabel(card)(this) },
                    )
                }
                // The draft is refilled from the saved note each time the editor opens, so an edit
                // that was cancelled is dropped. A null note starts as an empty draft.
                TextButton(onClick = {
                    noteDraft.value = card.notes.orEmpty()
                    noteEditorOpen.value = true
                }) {
                    // A null or blank note, whitespace included, shows the muted italic
                    // placeholder instead.
                    Text(
                        text = card.notes?.takeIf { it.isNotBlank() } ?: "Add a private note",
                        color = if (card.notes.isNullOrBlank()) Muted else Ink,
                        fontSize = 13.sp,
                        fontStyle = if (card.notes.isNullOrBlank()) FontStyle.Italic else FontStyle.Normal,
                    )
                }
            }
        }
    }
    // The dialog is drawn outside the card but in the same composable, so it shares the draft and
    // open state. Cancel and dismiss only close it; saving goes through StudyNoteSaveButton, which
    // receives both states.
    if (noteEditorOpen.value) {
        AlertDialog(
            onDismissRequest = { noteEditorOpen.value = false },
            confirmButton = { StudyNoteSaveButton(viewModel, card, noteDraft, noteEditorOpen)() },
            dismissButton = { TextButton(onClick = { noteEditorOpen.value = false }) { Text("Cancel") } },
            title = { Text("Private notes") },
            text = {
                OutlinedTextField(
                    value = noteDraft.value,
                    onValueChange = { noteDraft.value = it },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }
}
