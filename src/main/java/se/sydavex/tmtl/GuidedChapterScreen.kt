/*
 * Runs a guided chapter. GuidedChapterScreen uses the chapter player state to choose a loading or
 * error view, the landing page, the current activity's page or the completion page. An activity
 * page routes on activity.type to a renderer that lets the learner work through the activity. The
 * choice, spoken-recall and role-play renderers build a GuidedAttemptPayload and save it through
 * viewModel.submitGuidedAttempt. Every renderer ends in GuidedFooter, which moves the cursor with
 * updateGuidedActivityCursor and finishes with completeGuidedActivity. Per-step state is
 * remembered under the cursor and per-activity state under key(activity.id), so both start fresh
 * when the learner moves on. Read-only mode is provided once at the top through
 * LocalGuidedReadOnly and read by the pages and footers.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import java.io.File
import org.json.JSONArray

import se.sydavex.tmtl.audio.AudioPlayback
import se.sydavex.tmtl.audio.RecordingController
import se.sydavex.tmtl.audio.RecordingQuality
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.ChapterPlayerRoute
import se.sydavex.tmtl.model.GuidedAttemptPayload
import se.sydavex.tmtl.model.GuidedChapter
import se.sydavex.tmtl.model.GuidedChapterActivity
import se.sydavex.tmtl.model.GuidedChapterProgress
import se.sydavex.tmtl.model.GuidedDialogue
import se.sydavex.tmtl.model.GuidedLearningItem
import se.sydavex.tmtl.model.GuidedRecording
import se.sydavex.tmtl.model.GuidedSentence
import se.sydavex.tmtl.model.activity
import se.sydavex.tmtl.model.firstIncompleteActivity
import se.sydavex.tmtl.model.guidedActivityGuide
import se.sydavex.tmtl.model.guidedDialogueRightAlignedRoles
import se.sydavex.tmtl.model.isStarted
import se.sydavex.tmtl.model.orderedActivities
import se.sydavex.tmtl.network.TmtlApi

/**
 * The guided chapter player for state.chapterPlayer: the landing page, then one activity at a
 * time. Nothing can be answered while the player is offline or syncing.
 */
@Composable
fun GuidedChapterScreen(
    state: AppState,
    viewModel: TmtlViewModel,
    api: TmtlApi,
    onCollapse: () -> Unit,
    onResetChapter: () -> Unit,
) {
    // With no player state the screen draws nothing at all.
    val player = state.chapterPlayer ?: return
    val chapter = player.chapter
    val progress = player.progress
    // The characters show unless the user explicitly turned them off; a null user or a null
    // setting counts as on.
    val showCantoneseCharacters = state.user?.showCantoneseCharacters != false
    // A chapter read from the cache while the server is out is offline too.
    val offline = player.offline || state.offline

    // Provided once here, the read-only flag reaches every footer, choice button and star below
    // without being passed down.
    CompositionLocalProvider(LocalGuidedReadOnly provides (offline || player.syncing)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Back, close and return are decided by the view model's back order.
                TextButton(onClick = { viewModel.navigateBack() }) { Text("Back to chapters", color = Accent) }
            }
            if (offline) {
                Text(
                    "Offline review — changes are unavailable until reconnected.",
                    Modifier.padding(horizontal = 16.dp),
                    color = GuidedTextSecondary,
                    fontSize = 12.sp,
                )
            }
            // A player error shows above whatever view follows, including the landing page.
            player.error?.let {
                Text(it, Modifier.padding(horizontal = 16.dp), color = Accent, fontSize = 13.sp)
            }
            when {
                // With no chapter the page shows a spinner while loading and the load failure
                // otherwise.
                chapter == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (player.loading) {
                        CircularProgressIndicator(color = Accent)
                    } else {
                        Text("This guided chapter could not be loaded.", color = Muted)
                    }
                }

                // The landing gets activityCount from the summary, or 0 without one; the landing's
                // own maxOf makes up for that.
                player.route == ChapterPlayerRoute.LANDING ->
                    GuidedChapterLanding(chapter, progress, player.summary?.activityCount ?: 0, viewModel, onResetChapter)

                else -> {
                    // The saved current activity comes first. When chapter.activity gives null for
                    // it, the first incomplete activity is used, and when both are null the
                    // chapter counts as complete.
                    val activity = chapter.activity(progress?.currentActivityId)
                        ?: chapter.firstIncompleteActivity(progress)
                    if (activity == null) {
                        GuidedChapterComplete(chapter, viewModel)
                    } else {
                        // Keying on the activity id gives each activity fresh remembered state:
                        // the scroll, the open instructions, shuffled options and everything
                        // remembered further down.
                        key(activity.id) {
                            // The stored scroll position, or 0 when none is stored, only seeds the
                            // scroll state when the activity first composes.
                            GuidedActivityPage(
                                chapter,
                                activity,
                                progress,
                                player.summary?.activityCount ?: 0,
                                player.scrollPositions[activity.id] ?: 0,
                                api,
                                viewModel,
                                onCollapse,
                                showCantoneseCharacters,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Title, situation, outcomes and progress, with start or continue. */
@Composable
private fun GuidedChapterLanding(
    chapter: GuidedChapter,
    progress: GuidedChapterProgress?,
    activityCount: Int,
    viewModel: TmtlViewModel,
    onResetChapter: () -> Unit,
) {
    // Decides between Start and Continue and whether reset is offered.
    val started = progress?.isStarted() == true
    val completed = progress?.completedActivityIds?.size ?: 0
    // The largest known count, never below 1, so the division below is never by zero and the bar
    // never goes past full. Example: a summary count of 0, a step-by-step chapter holding one
    // activity and 4 done give total 4 and "4 of 4".
    val total = maxOf(activityCount, chapter.orderedActivities().size, completed, 1)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(chapter.title, color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (chapter.difficulty.isNotBlank()) {
            Text(chapter.difficulty, color = AccentDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        if (chapter.situation.isNotBlank()) {
            Text(chapter.situation, color = GuidedTextSecondary, fontSize = 15.sp, lineHeight = 21.sp)
        }
        if (chapter.outcomes.isNotEmpty()) {
            Text("You will practise", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            chapter.outcomes.forEach { Text("• $it", color = Ink, fontSize = 14.sp) }
        }
        LinearProgressIndicator(
            progress = { completed.toFloat() / total },
            modifier = Modifier.fillMaxWidth(),
            color = Accent,
            trackColor = Line,
        )
        Text("$completed of $total activities done", color = Muted, fontSize = 12.sp)
        // The same call serves Start and Continue; only the label depends on started. The button
        // is disabled while read-only.
        Button(
            onClick = viewModel::startGuidedChapter,
            enabled = !LocalGuidedReadOnly.current,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Accent),
        ) { Text(if (started) "Continue" else "Start") }
        // Reset is offered only for a started chapter, and it goes to the caller's onResetChapter
        // rather than straight to the view model.
        if (started) {
            TextButton(onClick = onResetChapter, enabled = !LocalGuidedReadOnly.current) {
                Text("Reset progress", color = Muted)
            }
        }
    }
}

/** Shown once no activity is left. */
@Composable
private fun GuidedChapterComplete(chapter: GuidedChapter, viewModel: TmtlViewModel) {
    Column(
        Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Chapter complete", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(chapter.title, color = GuidedTextSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
        OutlinedButton(onClick = viewModel::openGuidedReviewSchedule) { Text("See review schedule", color = Ink) }
        // This button calls closeGuidedChapter directly, while the screen's top button goes
        // through navigateBack.
        Button(onClick = viewModel::closeGuidedChapter, colors = ButtonDefaults.buttonColors(containerColor = Accent)) {
            Text("Back to chapters")
        }
    }
}

/**
 * One activity: its instructions, which fold away at the first tap on the activity, and the
 * activity itself. The scroll place is kept per activity.
 */
@Composable
private fun GuidedActivityPage(
    chapter: GuidedChapter,
    activity: GuidedChapterActivity,
    progress: GuidedChapterProgress?,
    activityCount: Int,
    scrollPosition: Int,
    api: TmtlApi,
    viewModel: TmtlViewModel,
    onCollapse: () -> Unit,
    showCantoneseCharacters: Boolean,
) {
    // rememberScrollState uses scrollPosition only as its initial value; a later change to the
    // stored position does not move a page that is already composed.
    val pageScroll = rememberScrollState(scrollPosition)
    // Keyed on the activity id, so the disposable is made again for each activity and receives
    // that activity's scroll state.
    DisposableEffect(activity.id) { GuidedActivityScrollDisposable(viewModel, activity, pageScroll) }
    // Instructions start open on every new activity, because key(activity.id) drops this state.
    var instructionsExpanded by remember { mutableStateOf(true) }
    // Folding the instructions also runs onCollapse; reopening them through the button does not.
    val collapse = {
        instructionsExpanded = false
        onCollapse()
    }
    val guide = guidedActivityGuide(activity.type)
    val stepNumber = guidedStepNumber(chapter, activity, progress)

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
            // The shown total is at least the step number, so a step never reads as past the end.
            // Example: step 3 in a chapter whose summary says 0 and that holds one activity shows
            // "step 3 of 3".
            Text(
                "${chapter.title} · step $stepNumber of ${maxOf(activityCount, chapter.orderedActivities().size, stepNumber)}",
                color = GuidedTextSecondary,
                fontSize = 12.sp,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(guide.goal, Modifier.weight(1f), color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Hide goes through collapse and so also runs onCollapse.
                TextButton(onClick = { if (instructionsExpanded) collapse() else instructionsExpanded = true }) {
                    Text(if (instructionsExpanded) "Hide" else "How it works", color = AccentDeep, fontSize = 13.sp)
                }
            }
            if (instructionsExpanded) {
                guide.steps.forEachIndexed { index, step ->
                    Text("${index + 1}. $step", color = GuidedTextSecondary, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .pointerInput(activity.id) {
                    // The coroutine is keyed only on the activity, but instructionsExpanded is
                    // backed by state, so the check reads its value at the moment of the
                    // interaction rather than at setup.
                    awaitPointerEventScope { awaitFirstInteraction { if (instructionsExpanded) collapse() } }
                },
        ) {
            // pageScroll is handed on; pages that pass null to GuidedPage leave it unused.
            GuidedActivityContent(chapter, activity, progress, pageScroll, api, viewModel, showCantoneseCharacters)
        }
    }
}

/** Draws the activity by its type. */
@Composable
private fun GuidedActivityContent(
    chapter: GuidedChapter,
    activity: GuidedChapterActivity,
    progress: GuidedChapterProgress?,
    pageScroll: ScrollState,
    api: TmtlApi,
    viewModel: TmtlViewModel,
    showCantoneseCharacters: Boolean,
) {
    // An activity that lists ids keeps only those found in the content, in the listed order; an
    // empty or all-unknown list gives no entries rather than the whole chapter.
    val items = chapter.guidedItems(activity)
    val sentences = chapter.guidedSentences(activity)
    val dialogues = chapter.guidedDialogues(activity)
    // Role-play turns in spoken order. Only turns with accepted model replies are kept, and all
    // turns are used only when none has any. Example: turns 1 to 4 where only 2 and 4 have models
    // give two steps, turn 2 and then turn 4.
    val roleTurns = dialogues.firstOrNull()?.turns.orEmpty().sortedBy { it.orderIndex }
        .let { turns -> turns.filter { it.acceptedModelSentenceIds.isNotEmpty() }.ifEmpty { turns } }
    // The number of steps in the activity. Types not listed here, including phrase cards, connect
    // words and the summary, count as one step.
    val total = when (activity.type) {
        "flashcards", "audio_to_english_multiple_choice" -> items.size
        "sentence_audio_multiple_choice", "exit_challenge", "time_match", "spoken_recall" -> sentences.size
        "dialogue_gist" -> dialogues.size
        "scripted_role_play" -> roleTurns.size
        else -> 1
    }
    // The saved cursor is clamped to the steps that exist. Example: total 5 and a saved cursor of
    // 7 give 4; total 0 gives 0, which the check just below catches.
    val cursor = (progress?.activityCursor ?: 0).coerceIn(0, (total - 1).coerceAtLeast(0))
    // Shared base of every saved attempt; each type adds its own ids and answers by copy.
    val attempt = GuidedAttemptPayload(
        sectionId = activity.sectionId,
        activityId = activity.id,
        exerciseType = activity.type,
        activityCursor = cursor,
    )

    // Only the counted types can reach zero here. A referenced list that resolves to nothing ends
    // on this page, whose footer finishes the activity with one tap (cursor 0 of 1).
    if (total == 0) {
        GuidedPage(pageScroll, { GuidedFooter(viewModel, activity, 0, 1, GuidedContinueState.Ready) }) {
            Text("There is nothing to practise in this step.", color = Muted)
        }
        return
    }
    when (activity.type) {
        "flashcards" -> {
            // The index is in range, because total is items.size here and is above zero.
            val item = items[cursor]
            // Reset for each card, so every card starts hidden and Continue stays locked until
            // Reveal is tapped.
            var revealed by remember(cursor) { mutableStateOf(false) }
            GuidedPage(
                pageScroll,
                { GuidedFooter(viewModel, activity, cursor, total, if (revealed) GuidedContinueState.Ready else GuidedContinueState.Locked) },
            ) {
                Text("${cursor + 1} of $total", color = GuidedTextSecondary, fontSize = 12.sp)
                // Without audio, the Jyutping itself is the prompt.
                if (item.recordings.isNotEmpty()) GuidedAudioButton(item.recordings, api, "Play audio") else Text(item.jyutping, color = AccentDeep, fontSize = 18.sp)
                if (revealed) {
                    GuidedItemCard(item, api, showCantoneseCharacters, viewModel)
                } else {
                    OutlinedButton(onClick = { revealed = true }) { Text("Reveal", color = Ink) }
                }
            }
        }

        "phrase_cards", "word_and_phrase_detail" -> GuidedPage(
            pageScroll,
            { GuidedFooter(viewModel, activity, cursor, total, GuidedContinueState.Ready) },
        ) {
            // All entries show on one page, and Continue is open from the start.
            items.forEach { GuidedItemCard(it, api, showCantoneseCharacters, viewModel) }
            if (sentences.isNotEmpty()) {
                Text("Examples", color = Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            sentences.forEach { sentence ->
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(11.dp),
                    colors = CardDefaults.cardColors(containerColor = Paper),
                    border = BorderStroke(1.dp, GuidedBorder),
                ) {
                    GuidedSentenceCardContent(sentence, api, showCantoneseCharacters, viewModel)
                }
            }
        }

        "audio_to_english_multiple_choice" -> {
            val item = items[cursor]
            // The Jyutping shows only when there is no audio. guidedOptions keeps the right answer
            // plus at most three distractors with distinct, non-blank labels. Example: the right
            // answer ("a","rice") with others ("a","rice"), ("b","tea"), ("c","rice") and ("d","")
            // leaves only ("b","tea") as a distractor.
            GuidedChoiceActivity(
                viewModel, api, activity, cursor, total, pageScroll,
                recordings = item.recordings,
                prompt = item.jyutping.takeIf { item.recordings.isEmpty() },
                hint = null,
                options = guidedOptions(item.id to item.english, items.map { it.id to it.english }),
                correctId = item.id,
                attempt = attempt.copy(learningItemId = item.id),
            )
        }

        "sentence_audio_multiple_choice", "exit_challenge" -> {
            val sentence = sentences[cursor]
            // The exit challenge asks for the purpose of the message, the other for its meaning.
            val label = { entry: GuidedSentence ->
                if (activity.type == "exit_challenge") entry.communicativeIntent.ifBlank { entry.english } else entry.english
            }
            // When there is audio the Jyutping is a hidden hint; otherwise it is the prompt
            // itself.
            GuidedChoiceActivity(
                viewModel, api, activity, cursor, total, pageScroll,
                recordings = sentence.recordings,
                prompt = sentence.jyutping.takeIf { sentence.recordings.isEmpty() },
                hint = sentence.jyutping.takeIf { sentence.recordings.isNotEmpty() },
                options = guidedOptions(sentence.id to label(sentence), sentences.map { it.id to label(it) }),
                correctId = sentence.id,
                attempt = attempt.copy(sentenceId = sentence.id),
            )
        }

        "time_match" -> {
            // The clock times the activity sets, one per sentence; a sentence without one shows its English.
            val times = activity.settings["times"]?.let(::guidedSettingTimes).orEmpty()
            // A sentence with no entry in times is labelled by its English. guidedSettingTimes
            // needs each entry to carry id, hour, minute and sentence_id, because org.json's
            // getters throw JSONException otherwise.
            val timeLabel = { entry: GuidedSentence -> times.find { it.sentenceId == entry.id }?.label ?: entry.english }
            // Cantonese options show the characters above the Jyutping when allowed, and the
            // Jyutping alone otherwise.
            val cantoneseLabel = { entry: GuidedSentence ->
                if (showCantoneseCharacters && entry.cantonese.isNotBlank()) "${entry.cantonese}\n${entry.jyutping}" else entry.jyutping
            }
            val sentence = sentences[cursor]
            // The direction alternates: hear Cantonese and pick the time, then see a time and pick
            // the Cantonese.
            val hearing = cursor % 2 == 0
            // Example: cursors 0, 2 and 4 play audio and offer time labels; cursors 1 and 3 show a
            // time label as the prompt and offer Cantonese, with no audio.
            GuidedChoiceActivity(
                viewModel, api, activity, cursor, total, pageScroll,
                recordings = if (hearing) sentence.recordings else emptyList(),
                prompt = if (hearing) sentence.jyutping.takeIf { sentence.recordings.isEmpty() } else timeLabel(sentence),
                hint = null,
                options = if (hearing) {
                    guidedOptions(sentence.id to timeLabel(sentence), sentences.map { it.id to timeLabel(it) })
                } else {
                    guidedOptions(sentence.id to cantoneseLabel(sentence), sentences.map { it.id to cantoneseLabel(it) })
                },
                correctId = sentence.id,
                attempt = attempt.copy(sentenceId = sentence.id),
            )
        }

        "dialogue_gist" -> {
            // The turns are put in spoken order both for the bubbles and for working out the
            // right-aligned roles.
            val dialogue = dialogues[cursor]
            val turns = dialogue.turns.sortedBy { it.orderIndex }
            val rightRoles = guidedDialogueRightAlignedRoles(turns)
            // Other dialogues' purposes and other sentences' intents are the wrong answers.
            val others = chapter.content.dialogues.values.map { it.id to it.purpose } +
                chapter.content.sentences.values
                    .filter { sentence -> turns.none { it.sentenceId == sentence.id } }
                    .map { it.id to it.communicativeIntent }
            // Nothing is played as the prompt; each turn gets its own audio button above the
            // question.
            GuidedChoiceActivity(
                viewModel, api, activity, cursor, total, pageScroll,
                recordings = emptyList(),
                prompt = "What is this conversation about?",
                hint = null,
                options = guidedOptions(dialogue.id to dialogue.purpose, others),
                correctId = dialogue.id,
                attempt = attempt,
            ) {
                turns.forEachIndexed { index, turn ->
                    val sentence = turn.sentenceId?.let { chapter.content.sentences[it] }
                    // A turn's alignment looks up its role trimmed and lowercased, so rightRoles
                    // is matched in that form. A turn without a known sentence shows only its
                    // role, with no audio.
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = if (turn.speakerRole.trim().lowercase() in rightRoles) Alignment.End else Alignment.Start,
                    ) {
                        Text(turn.speakerRole, color = AccentDeep, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        if (sentence != null) GuidedAudioButton(sentence.recordings, api, "Message ${index + 1}")
                    }
                }
            }
        }

        "connect_words" -> GuidedConnectWords(items, activity, pageScroll, api, viewModel, showCantoneseCharacters)

        "spoken_recall" -> GuidedSpokenRecall(sentences[cursor], activity, cursor, total, attempt, api, viewModel, showCantoneseCharacters)

        "scripted_role_play" -> {
            // roleTurns sets total for this type, so the clamped cursor always indexes it.
            val turn = roleTurns[cursor]
            val prompt = turn.sentenceId?.let { chapter.content.sentences[it] }
            val models = turn.acceptedModelSentenceIds.mapNotNull { chapter.content.sentences[it] }
            // All reply state is remembered under the cursor and starts afresh on every turn.
            val captureActive = remember(cursor) { mutableStateOf(false) }
            val recordedFile = remember(cursor) { mutableStateOf<File?>(null) }
            val recorded = remember(cursor) { mutableStateOf(false) }
            val grade = remember(cursor) { mutableStateOf<String?>(null) }
            // Holds the cursor as of this turn for the card content.
            val cursorState = remember(cursor) { mutableStateOf(cursor) }
            var pending by remember(cursor) { mutableStateOf(false) }
            var saveError by remember(cursor) { mutableStateOf<String?>(null) }
            // Without accepted models there is nothing to grade, so the turn is ready at once.
            // Otherwise it needs a grade, and a save in flight keeps it locked.
            val ready = (models.isEmpty() || grade.value != null) && !pending
            // A graded reply is saved first; the next turn opens once it is saved.
            val save = {
                pending = true
                saveError = null
                viewModel.submitGuidedAttempt(
                    attempt.copy(sentenceId = prompt?.id, dialogueTurnId = turn.id, memorySelfGrade = grade.value),
                    onSaved = {
                        pending = false
                        guidedAdvance(viewModel, activity, cursor, total)
                    },
                    onFailure = {
                        pending = false
                        saveError = it
                    },
                )
            }
            // Without models the footer advances directly. With models its primary button saves,
            // and only onSaved moves on, so a failed save keeps the learner on the turn with the
            // error shown.
            GuidedPage(null, {
                GuidedFooter(
                    viewModel, activity, cursor, total,
                    if (ready) GuidedContinueState.Ready else GuidedContinueState.Locked,
                    saveError,
                    onPrimary = if (models.isEmpty()) null else save,
                )
            }) {
                // GuidedRolePlayCardContent returns the content, which is then run in this
                // column's scope.
                GuidedRolePlayCardContent(
                    prompt, roleTurns, turn, activity, api, models, captureActive, recordedFile, recorded, grade,
                    cursorState, showCantoneseCharacters, viewModel,
                )(this)
            }
        }

        "chapter_summary" -> GuidedPage(
            pageScroll,
            { GuidedFooter(viewModel, activity, cursor, total, GuidedContinueState.Ready) },
        ) {
            // The count comes from progress, so it may include activities the loaded chapter does
            // not hold.
            Text("What you practised", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            chapter.outcomes.forEach { Text("• $it", color = Ink, fontSize = 14.sp) }
            Text("${progress?.completedActivityIds?.size ?: 0} activities done", color = GuidedTextSecondary, fontSize = 13.sp)
            OutlinedButton(onClick = viewModel::openGuidedReviewSchedule) { Text("See review schedule", color = Ink) }
        }

        else -> GuidedPage(
            pageScroll,
            { GuidedFooter(viewModel, activity, cursor, total, GuidedContinueState.Ready) },
        ) {
            // Unknown types still get a footer, so the chapter can move past them.
            Text("This activity cannot be shown in the app. Continue to the next one.", color = Muted, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Listen (or read) and choose. The attempt is saved once the right answer is chosen, with whether
 * the first choice was already right.
 */
@Composable
private fun GuidedChoiceActivity(
    viewModel: TmtlViewModel,
    api: TmtlApi,
    activity: GuidedChapterActivity,
    cursor: Int,
    total: Int,
    pageScroll: ScrollState,
    recordings: List<GuidedRecording>,
    prompt: String?,
    hint: String?,
    options: List<Pair<String, String>>,
    correctId: String,
    attempt: GuidedAttemptPayload,
    above: @Composable ColumnScope.() -> Unit = {},
) {
    val readOnly = LocalGuidedReadOnly.current
    // guidedOptions reshuffles on every call, so the order shown is fixed here per cursor and
    // changes only when the cursor does.
    val shuffled = remember(cursor) { options.shuffled() }
    // Every value remembered here is keyed on the cursor and resets for the next question.
    var wrongIds by remember(cursor) { mutableStateOf(emptySet<String>()) }
    // Without the right answer among the options there is nothing to ask.
    var solved by remember(cursor) { mutableStateOf(options.none { it.first == correctId }) }
    var hintShown by remember(cursor) { mutableStateOf(false) }
    // Counted through the audio button's onPlay and sent as replayCount.
    var replays by remember(cursor) { mutableIntStateOf(0) }
    var saveError by remember(cursor) { mutableStateOf<String?>(null) }
    // Solved comes before wrong picks: once the answer is found the footer opens, even after
    // misses.
    val continueState = when {
        solved -> GuidedContinueState.Ready
        wrongIds.isNotEmpty() -> GuidedContinueState.Wrong
        else -> GuidedContinueState.Locked
    }
    GuidedPage(pageScroll, { GuidedFooter(viewModel, activity, cursor, total, continueState, saveError) }) {
        above()
        // The counter is hidden in single-question activities.
        if (total > 1) Text("${cursor + 1} of $total", color = GuidedTextSecondary, fontSize = 12.sp)
        if (recordings.isNotEmpty()) GuidedAudioButton(recordings, api, "Play audio", onPlay = { replays++ })
        prompt?.let { Text(it, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
        if (hint != null) {
            if (hintShown) {
                Text(hint, color = AccentDeep, fontSize = 15.sp)
            } else {
                TextButton(onClick = { hintShown = true }) { Text("Show the Jyutping", color = AccentDeep, fontSize = 13.sp) }
            }
        }
        shuffled.forEach { (id, label) ->
            val right = solved && id == correctId
            val wrong = id in wrongIds
            // Wrong picks stay disabled and red; the right one turns green, and every button locks
            // once the question is solved.
            OutlinedButton(
                onClick = {
                    if (id == correctId) {
                        // solved is set before saving, so the buttons lock and Continue opens even
                        // if the save later fails; a failure shows as the footer message.
                        solved = true
                        // Example: one wrong pick, two replays and the hint shown send
                        // firstAttemptCorrect false, replayCount 2 and hintLevel 1.
                        viewModel.submitGuidedAttempt(
                            attempt.copy(
                                firstAttemptCorrect = wrongIds.isEmpty(),
                                finalCorrect = true,
                                selectedAnswerId = id,
                                optionIds = options.map { it.first },
                                replayCount = replays,
                                hintLevel = if (hintShown) 1 else 0,
                            ),
                            onFailure = { saveError = it },
                        )
                    } else {
                        // Each wrong id is kept, so an answer already tried cannot be picked
                        // again.
                        wrongIds = wrongIds + id
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !readOnly && !solved && !wrong,
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(if (right) 2.dp else 1.dp, if (right) GuidedSuccess else if (wrong) Accent else GuidedBorder),
            ) {
                Text(label, color = if (right) GuidedSuccess else if (wrong) Accent else Ink, textAlign = TextAlign.Center)
            }
        }
        when (continueState) {
            // When the right answer was dropped from the options, the page is ready without saying
            // Correct.
            GuidedContinueState.Ready -> if (options.any { it.first == correctId }) Text("Correct", color = GuidedSuccess, fontWeight = FontWeight.SemiBold)
            // In this state the footer reads "Try again", but its button stays disabled until the
            // right answer is picked.
            GuidedContinueState.Wrong -> Text("Not quite. Try another answer.", color = Accent)
            GuidedContinueState.Locked -> Unit
        }
    }
}

/** Pick an English meaning, then its Cantonese; a right pair disappears. */
@Composable
private fun GuidedConnectWords(
    items: List<GuidedLearningItem>,
    activity: GuidedChapterActivity,
    pageScroll: ScrollState,
    api: TmtlApi,
    viewModel: TmtlViewModel,
    showCantoneseCharacters: Boolean,
) {
    val context = LocalContext.current
    // One player for the whole activity; key(activity.id) upstream gives each activity a new one.
    val playback = remember { AudioPlayback(context, api) }
    // Keyed on this player, so its disposable follows the player's lifetime.
    DisposableEffect(playback) { GuidedConnectPlaybackDisposable(playback) }
    val scope = rememberCoroutineScope()
    // The two columns are shuffled separately, so their orders are independent of each other.
    val english = remember { items.shuffled() }
    val cantonese = remember { items.shuffled() }
    // Ids of matched pairs; a matched item leaves both columns.
    var matched by remember { mutableStateOf(emptySet<String>()) }
    var selected by remember { mutableStateOf<String?>(null) }
    var wrong by remember { mutableStateOf(false) }
    val readOnly = LocalGuidedReadOnly.current
    // Ready once every item is matched; an empty item list is ready at once (0 of 0).
    val continueState = when {
        matched.size == items.size -> GuidedContinueState.Ready
        wrong -> GuidedContinueState.Wrong
        else -> GuidedContinueState.Locked
    }
    // Always a single step, so the footer reads Finish and completes the activity.
    GuidedPage(pageScroll, { GuidedFooter(viewModel, activity, 0, 1, continueState) }) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping an English meaning selects it and clears the wrong mark.
                english.filter { it.id !in matched }.forEach { item ->
                    OutlinedButton(
                        onClick = { selected = item.id; wrong = false },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !readOnly,
                        border = BorderStroke(if (selected == item.id) 2.dp else 1.dp, if (selected == item.id) Accent else GuidedBorder),
                    ) { Text(item.english, color = Ink, textAlign = TextAlign.Center) }
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A tap first plays the item's first recording, with playback failures swallowed
                // by runCatching. If a meaning is selected, it then checks the pair by id; with
                // nothing selected the tap only plays.
                cantonese.filter { it.id !in matched }.forEach { item ->
                    OutlinedButton(
                        onClick = {
                            item.recordings.firstOrNull()?.let { recording -> scope.launch { runCatching { playback.play(recording) } } }
                            selected?.let { choice ->
                                if (choice == item.id) {
                                    // A right pair leaves both columns, and the selection clears.
                                    matched = matched + item.id
                                    selected = null
                                    wrong = false
                                } else {
                                    // A wrong pair keeps the selection, so another Cantonese item
                                    // can be tried straight away.
                                    wrong = true
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !readOnly,
                        border = BorderStroke(1.dp, GuidedBorder),
                    ) {
                        Text(
                            if (showCantoneseCharacters && item.cantonese.isNotBlank()) "${item.cantonese}\n${item.jyutping}" else item.jyutping,
                            color = Ink,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
        when (continueState) {
            GuidedContinueState.Ready -> Text("All pairs matched", color = GuidedSuccess, fontWeight = FontWeight.SemiBold)
            GuidedContinueState.Wrong -> Text("Not a pair. Try again.", color = Accent)
            GuidedContinueState.Locked -> Unit
        }
    }
}

/**
 * Say the sentence from memory, reveal it, grade the recall and save it; the next sentence opens
 * once the recall is saved.
 */
@Composable
private fun GuidedSpokenRecall(
    sentence: GuidedSentence,
    activity: GuidedChapterActivity,
    cursor: Int,
    total: Int,
    attempt: GuidedAttemptPayload,
    api: TmtlApi,
    viewModel: TmtlViewModel,
    showCantoneseCharacters: Boolean,
) {
    // Non-null while a save is in flight; this blocks canSave, so one recall cannot be sent twice.
    val pendingSubmission = remember(cursor) { mutableStateOf<GuidedAttemptPayload?>(null) }
    val recallSaved = remember(cursor) { mutableStateOf(false) }
    val qualityDetailsVisible = remember(cursor) { mutableStateOf(false) }
    val hintVisible = remember(cursor) { mutableStateOf(false) }
    val recorded = remember(cursor) { mutableStateOf(false) }
    val captureActive = remember(cursor) { mutableStateOf(false) }
    val hintTypes = remember(cursor) { mutableStateOf(emptySet<String>()) }
    val cursorState = remember(cursor) { mutableStateOf(cursor) }
    val practiceTake = remember(cursor) { mutableStateOf(0) }
    val captureNotice = remember(cursor) { mutableStateOf<GuidedCaptureNotice?>(null) }
    val answerSeen = remember(cursor) { mutableStateOf(false) }
    val modelHeard = remember(cursor) { mutableStateOf(false) }
    val recordedFile = remember(cursor) { mutableStateOf<File?>(null) }
    // Empty until a memory grade is chosen; canSave needs it to be non-empty.
    val grade = remember(cursor) { mutableStateOf("") }
    val pronunciationGrade = remember(cursor) { mutableStateOf<String?>(null) }
    val assessmentVisible = remember(cursor) { mutableStateOf(false) }
    var saveError by remember(cursor) { mutableStateOf<String?>(null) }

    // Saving needs a finished take, no capture running, a memory grade and no save in flight.
    val canSave = recorded.value && !captureActive.value && grade.value.isNotEmpty() && pendingSubmission.value == null
    // hintTypes is sent as null when no hint was used, and hintLevel counts the kinds of hint
    // taken. Example: showing the Jyutping and hearing the model give hintLevel 2.
    val save = {
        val payload = attempt.copy(
            sentenceId = sentence.id,
            hintTypes = hintTypes.value.ifEmpty { null },
            hintLevel = hintTypes.value.size,
            memorySelfGrade = grade.value,
            pronunciationSelfGrade = pronunciationGrade.value,
        )
        pendingSubmission.value = payload
        saveError = null
        viewModel.submitGuidedAttempt(
            payload,
            onSaved = {
                pendingSubmission.value = null
                recallSaved.value = true
            },
            onFailure = {
                pendingSubmission.value = null
                saveError = it
            },
        )
    }
    // Until the recall is saved, the primary button saves. After onSaved it turns back into the
    // plain Next or Finish. After a failure, pendingSubmission is cleared, so the same button can
    // try again.
    GuidedPage(null, {
        GuidedFooter(
            viewModel, activity, cursor, total,
            if (recallSaved.value || canSave) GuidedContinueState.Ready else GuidedContinueState.Locked,
            saveError,
            primaryLabel = if (recallSaved.value) null else "Save recall",
            onPrimary = if (recallSaved.value) null else save,
        )
    }) {
        // The column content gets every holder, so what it writes is seen here by canSave and
        // save; compactViewport is set for screens under 420 dp tall.
        with(
            GuidedSpokenRecallColumnContent(
                compactViewport = LocalConfiguration.current.screenHeightDp < 420,
                sentence = sentence,
                pendingSubmission = pendingSubmission,
                recallSaved = recallSaved,
                acceptedShortResponse = null,
                activity = activity,
                qualityDetailsVisible = qualityDetailsVisible,
                hintVisible = hintVisible,
                showCantoneseCharacters = showCantoneseCharacters,
                recorded = recorded,
                captureActive = captureActive,
                hintTypes = hintTypes,
                cursor = cursorState,
                practiceTake = practiceTake,
                api = api,
                captureNotice = captureNotice,
                answerSeen = answerSeen,
                modelHeard = modelHeard,
                recordedFile = recordedFile,
                grade = grade,
                pronunciationGrade = pronunciationGrade,
                assessmentVisible = assessmentVisible,
                modelRecordings = sentence.recordings,
                viewModel = viewModel,
            ),
        ) { Content() }
    }
    // The notice's detail is used first. Without a notice, the text comes from
    // RecordingQuality.guidance, given the quality from the recorded file's metadata, or null when
    // there is no file.
    if (qualityDetailsVisible.value) {
        AlertDialog(
            onDismissRequest = { qualityDetailsVisible.value = false },
            title = { Text("Recording check", color = Ink) },
            text = {
                Text(
                    captureNotice.value?.detail
                        ?: RecordingQuality.guidance(recordedFile.value?.let { RecordingController.metadataFor(it) }?.quality),
                    color = GuidedTextSecondary,
                )
            },
            confirmButton = { TextButton(onClick = { qualityDetailsVisible.value = false }) { Text("Close", color = Muted) } },
            containerColor = PaperRaised,
        )
    }
}

/** A guided word in a card: its text, audio and star. */
@Composable
private fun GuidedItemCard(item: GuidedLearningItem, api: TmtlApi, showCantoneseCharacters: Boolean, viewModel: TmtlViewModel) {
    // Words sit on PaperRaised cards, while the example sentences in phrase cards use Paper.
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(11.dp),
        colors = CardDefaults.cardColors(containerColor = PaperRaised),
        border = BorderStroke(1.dp, GuidedBorder),
    ) {
        GuidedEntryRow(
            item.id, item.cardId, item.starred,
            mapOf("cantonese" to item.cantonese, "jyutping" to item.jyutping, "english" to item.english),
            item.recordings, api, showCantoneseCharacters, viewModel,
        )
    }
}

/**
 * The activity area above the footer. With a scroll state the content scrolls in it; without one
 * the content fills it and scrolls itself.
 */
@Composable
private fun GuidedPage(
    pageScroll: ScrollState?,
    footer: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The weighted column takes whatever space the footer leaves, and the footer stays below it
    // without scrolling.
    Column(Modifier.fillMaxSize()) {
        // verticalScroll comes before padding, so the 16 dp padding scrolls with the content;
        // without a scroll state no padding is added either.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .then(if (pageScroll != null) Modifier.verticalScroll(pageScroll).padding(16.dp) else Modifier),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
        footer()
    }
}

/**
 * Previous and next within the activity; the last next finishes it. onPrimary replaces next, e.g.
 * to save an attempt first.
 */
@Composable
private fun GuidedFooter(
    viewModel: TmtlViewModel,
    activity: GuidedChapterActivity,
    cursor: Int,
    total: Int,
    continueState: GuidedContinueState,
    message: String? = null,
    primaryLabel: String? = null,
    onPrimary: (() -> Unit)? = null,
) {
    val readOnly = LocalGuidedReadOnly.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        message?.let { Text(it, color = Accent, fontSize = 13.sp) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Previous is off on the first step and while read-only.
            OutlinedButton(
                onClick = { viewModel.updateGuidedActivityCursor(cursor - 1) },
                modifier = Modifier.weight(1f),
                enabled = !readOnly && cursor > 0,
            ) { Text("Previous", color = Ink) }
            // When onPrimary is given it replaces advancing, and the caller then has to move on
            // itself.
            Button(
                onClick = onPrimary ?: { guidedAdvance(viewModel, activity, cursor, total) },
                modifier = Modifier.weight(1f),
                enabled = !readOnly && continueState == GuidedContinueState.Ready,
                colors = ButtonDefaults.buttonColors(containerColor = Accent),
            ) {
                Text(
                    primaryLabel ?: when {
                        continueState == GuidedContinueState.Wrong -> "Try again"
                        cursor < total - 1 -> "Next"
                        else -> "Finish"
                    },
                )
            }
        }
    }
}

private fun guidedAdvance(viewModel: TmtlViewModel, activity: GuidedChapterActivity, cursor: Int, total: Int) {
    // On the last step it completes the activity instead of moving the cursor. Example: total 1
    // and cursor 0 complete at once.
    if (cursor < total - 1) viewModel.updateGuidedActivityCursor(cursor + 1) else viewModel.completeGuidedActivity(activity.id)
}

/** The right answer and up to three other distinct answers; blank answers are left out. */
private fun guidedOptions(correct: Pair<String, String>, others: List<Pair<String, String>>): List<Pair<String, String>> =
    listOfNotNull(correct.takeIf { it.second.isNotBlank() }) +
        others.filter { it.first != correct.first && it.second.isNotBlank() && it.second != correct.second }
            .distinctBy { it.second }
            .shuffled()
            .take(3)

/** A time_match activity's settings.times: `[{id, hour, minute, sentence_id}]`. */
private fun guidedSettingTimes(json: String): List<GuidedTimeValue> = JSONArray(json).let { times ->
    (0 until times.length()).map { times.getJSONObject(it) }
        .map { GuidedTimeValue(it.getString("id"), it.getInt("hour"), it.getInt("minute"), it.getString("sentence_id")) }
}

/** The words an activity refers to, or all words of the chapter content when it names none. */
internal fun GuidedChapter.guidedItems(activity: GuidedChapterActivity): List<GuidedLearningItem> =
    activity.contentReferences["item_ids"]?.mapNotNull { content.items[it] } ?: content.items.values.toList()

/** The sentences an activity refers to, or all sentences of the chapter content. */
internal fun GuidedChapter.guidedSentences(activity: GuidedChapterActivity): List<GuidedSentence> =
    activity.contentReferences["sentence_ids"]?.mapNotNull { content.sentences[it] } ?: content.sentences.values.toList()

/** The dialogues an activity refers to, or all dialogues of the chapter content. */
internal fun GuidedChapter.guidedDialogues(activity: GuidedChapterActivity): List<GuidedDialogue> =
    activity.contentReferences["dialogue_ids"]?.mapNotNull { content.dialogues[it] } ?: content.dialogues.values.toList()

/**
 * The step's number in the chapter. A chapter loaded step by step holds only the current activity,
 * so completed activities it does not hold count as the steps before it.
 */
internal fun guidedStepNumber(chapter: GuidedChapter, activity: GuidedChapterActivity, progress: GuidedChapterProgress?): Int {
    val activities = chapter.orderedActivities()
    // A set of the ids the chapter holds, used for the count below.
    val ids = activities.map { it.id }.toSet()
    // Example: the chapter holds only activity c, and a and b are done, giving index 0 + 1 + 2 =
    // step 3. An activity missing from the list counts as index 0.
    return activities.indexOfFirst { it.id == activity.id }.coerceAtLeast(0) + 1 +
        progress?.completedActivityIds.orEmpty().count { it !in ids }
}
