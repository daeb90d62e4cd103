/*
 * The signed-in shell: a navigation drawer around a Scaffold with the top bar, the bottom tabs,
 * the screen AuthenticatedAppContent picks, the status banners and the shell's dialogs (feedback,
 * change password, reset guided chapter, guided review schedule). System back goes back one layer
 * through the view model while there is a layer to close.
 */
package se.sydavex.tmtl

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.BackLayer
import se.sydavex.tmtl.model.ChapterPlayerRoute
import se.sydavex.tmtl.model.GuidedReviewSchedule
import se.sydavex.tmtl.model.NavTab
import se.sydavex.tmtl.model.activity
import se.sydavex.tmtl.model.backLayer
import se.sydavex.tmtl.model.dueLabel
import se.sydavex.tmtl.model.effectiveBottomNavTab
import se.sydavex.tmtl.model.firstIncompleteActivity
import se.sydavex.tmtl.model.isChapterStudyVisible
import se.sydavex.tmtl.model.isGuidedChapterPlayerVisible
import se.sydavex.tmtl.model.skillLabel
import se.sydavex.tmtl.model.sourceLabel
import se.sydavex.tmtl.network.TmtlApi

/**
 * The dialog flags and feedback targets are MutableState holders owned here and passed down. The
 * drawer, the content and the top-bar menu can open dialogs that this function draws after the
 * Scaffold, so the dialogs sit above the whole shell.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthenticatedApp(state: AppState, model: TmtlViewModel, api: TmtlApi) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Opening and closing the drawer are suspend calls, so click handlers launch them in this
    // composition-bound scope.
    val drawerScope = rememberCoroutineScope()
    // The feedback dialog's target: a card (card issue), a guided step (context) or neither
    // (general feedback from the drawer).
    val feedbackChapterId = remember { mutableStateOf<Long?>(null) }
    // The card id, its label, the chapter id and the guided context are set together by whoever
    // opens the feedback dialog. onSend below derives the feedback kind from them.
    val feedbackCardId = remember { mutableStateOf<Long?>(null) }
    val feedbackCardLabel = remember { mutableStateOf<String?>(null) }
    // The feedback dialog is shown while this is true; the ids above say what the feedback is
    // about.
    val feedbackOpen = remember { mutableStateOf(false) }
    val feedbackContext = remember { mutableStateOf<GuidedFeedbackContext?>(null) }
    // Starts expanded and, being held here, keeps its value across tab switches.
    val guidedInstructionsExpanded = remember { mutableStateOf(true) }
    val resetGuidedChapterOpen = remember { mutableStateOf(false) }
    val changePasswordOpen = remember { mutableStateOf(false) }
    // Controls the guided player's overflow menu in the top bar.
    val guidedMenuOpen = remember { mutableStateOf(false) }
    // Kept here rather than in ChaptersScreen so the list position and the words/sentences view
    // survive switching tabs.
    val chapterBrowserListState = rememberLazyListState()
    val chapterBrowserView = remember { mutableStateOf(0) }
    val micGranted = remember { mutableStateOf(false) }
    // The cast throws if the composition is not hosted in an Activity.
    val activity = LocalContext.current as Activity
    // remember(model) keeps the same handler object across recompositions and creates a new one
    // only if the view model instance changes.
    val toggleStarFilter = remember(model) { ToggleChapterStarFilterRef(model) }
    val previousActivity = remember(model) { PreviousGuidedActivityRef(model) }
    val openReviewSchedule = remember(model) { OpenGuidedReviewScheduleRef(model) }
    // Built anew on every recomposition, so it carries this composition's state, drawer and scope.
    val rootAction = AppRootDrawerAction(drawerState, drawerScope, state, model, activity, micGranted)

    // While backLayer() is NONE the handler is disabled, and system back goes to whatever handles
    // it next.
    BackHandler(enabled = state.backLayer() != BackLayer.NONE) { model.navigateBack() }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            // The @Composable function classes are invoked directly: the compiler gives them no
            // generic invoke bridge, so handing the instance on as a lambda fails at run time.
            ModalDrawerSheet(drawerContainerColor = Paper) {
                // `this` is the drawer sheet's column scope, passed explicitly. The drawer gets
                // the same feedback holders that the dialog at the end reads.
                DrawerSheetContent(
                    state,
                    drawerScope,
                    drawerState,
                    feedbackChapterId,
                    feedbackCardId,
                    feedbackCardLabel,
                    feedbackOpen,
                    model,
                )(this)
            }
        },
    ) {
        Scaffold(
            containerColor = Paper,
            topBar = {
                Column {
                    // The player is treated as absent unless the guided player is visible. A
                    // chapterPlayer kept in state behind another screen therefore does not change
                    // the title or the actions.
                    val player = state.chapterPlayer?.takeIf { state.isGuidedChapterPlayerVisible() }
                    TopAppBar(
                        title = {
                            Text(
                                player?.chapter?.title ?: appBarTitle(state),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        navigationIcon = {
                            val back = state.backLayer() != BackLayer.NONE
                            IconButton(onClick = { rootAction() }) {
                                // The icon follows backLayer() alone: Back whenever a layer is
                                // open, Menu otherwise.
                                Icon(
                                    if (back) Icons.AutoMirrored.Filled.ArrowBack else Icons.Filled.Menu,
                                    contentDescription = if (back) "Back" else "Menu",
                                )
                            }
                        },
                        actions = {
                            if (state.selectedTab == NavTab.CHAPTERS && state.detailCard == null &&
                                player == null && !state.isChapterStudyVisible()
                            ) {
                                // The star filter is offered only on the plain chapter list: the
                                // Chapters tab with no detail card, no guided player and no
                                // chapter study.
                                IconButton(onClick = { toggleStarFilter() }) { AppTopBarStarIcon(state) }
                            }
                            if (player != null) {
                                val chapter = player.chapter
                                // The current activity id is tried first, with the first
                                // incomplete activity as fallback. If the chapter is null or both
                                // lookups give null, the overflow menu is not shown.
                                val guidedActivity = chapter?.let {
                                    it.activity(player.progress?.currentActivityId) ?: it.firstIncompleteActivity(player.progress)
                                }
                                // A null user fails the `== true` check, so this button appears
                                // only for admins on the ACTIVITY route.
                                if (state.user?.isAdmin == true && player.route == ChapterPlayerRoute.ACTIVITY) {
                                    IconButton(onClick = { previousActivity() }) {
                                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous activity")
                                    }
                                }
                                if (chapter != null && guidedActivity != null) {
                                    IconButton(onClick = { guidedMenuOpen.value = true }) {
                                        Icon(Icons.Filled.MoreVert, contentDescription = "More")
                                    }
                                    DropdownMenu(
                                        expanded = guidedMenuOpen.value,
                                        onDismissRequest = { guidedMenuOpen.value = false },
                                    ) {
                                        // Guided feedback clears the chapter and card ids and sets
                                        // the context. onSend then reports kind "guided_step" and
                                        // sends only the context payload, with the context's
                                        // content label shown in the dialog.
                                        AppTopBarDropdownMenuContent(
                                            guidedMenuOpen = guidedMenuOpen,
                                            onReviewSchedule = { openReviewSchedule() },
                                            onGuidedFeedback = { context ->
                                                feedbackContext.value = context
                                                feedbackChapterId.value = null
                                                feedbackCardId.value = null
                                                feedbackCardLabel.value = context.contentLabel
                                                feedbackOpen.value = true
                                            },
                                            chapter = chapter,
                                            guidedActivity = guidedActivity,
                                            state = state,
                                            onResetGuidedChapter = { resetGuidedChapterOpen.value = true },
                                        )
                                    }
                                }
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = Paper, titleContentColor = Ink),
                    )
                    // The banners stack as error, message, then recording message. A null text
                    // draws nothing, and each Close clears only its own field.
                    MessageBanner(state.errorMessage, error = true, onClose = model::clearErrorMessage)
                    MessageBanner(state.message, error = false, onClose = model::clearMessage)
                    MessageBanner(state.recordingMessage, error = false, onClose = model::clearRecordingMessage)
                }
            },
            bottomBar = {
                NavigationBar(containerColor = PaperRaised) {
                    // Only Chapters, Study and, in admin mode, Recordings appear in the bar; the
                    // other NavTab values are reached elsewhere.
                    val tabs = listOf(NavTab.CHAPTERS, NavTab.STUDY) + if (state.adminMode) listOf(NavTab.RECORDINGS) else emptyList()
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = state.effectiveBottomNavTab() == tab,
                            onClick = { model.selectTab(tab) },
                            icon = {
                                Icon(
                                    when (tab) {
                                        // Study and any other tab fall to the else branch and get
                                        // the play icon.
                                        NavTab.CHAPTERS -> Icons.AutoMirrored.Filled.List
                                        NavTab.RECORDINGS -> Icons.Filled.Mic
                                        else -> Icons.Filled.PlayArrow
                                    },
                                    contentDescription = null,
                                )
                            },
                            label = { Text(tabTitle(tab)) },
                        )
                    }
                }
            },
        ) { insets ->
            AuthenticatedAppContent(
                state = state,
                api = api,
                viewModel = model,
                feedbackCardIdState = feedbackCardId,
                feedbackCardLabelState = feedbackCardLabel,
                feedbackChapterIdState = feedbackChapterId,
                feedbackOpenState = feedbackOpen,
                guidedInstructionsExpandedState = guidedInstructionsExpanded,
                resetGuidedChapterOpenState = resetGuidedChapterOpen,
                changePasswordOpenState = changePasswordOpen,
                chapterBrowserListState = chapterBrowserListState,
                chapterBrowserViewState = chapterBrowserView,
            )(insets)
        }
    }

    // The kind is chosen in priority order: a guided context wins over a card id, which wins over
    // general feedback. Both send and dismiss clear the context, which only the guided menu sets,
    // so later card or general feedback is not titled or sent as guided.
    if (feedbackOpen.value) {
        FeedbackDialog(
            cardLabel = feedbackCardLabel.value,
            guided = feedbackContext.value != null,
            onSend = { text ->
                val kind = when {
                    feedbackContext.value != null -> "guided_step"
                    feedbackCardId.value != null -> "card"
                    else -> "general"
                }
                model.sendFeedback(text, kind, feedbackChapterId.value, feedbackCardId.value, feedbackContext.value?.asPayload())
                feedbackOpen.value = false
                feedbackContext.value = null
            },
            onDismiss = {
                feedbackOpen.value = false
                feedbackContext.value = null
            },
        )
    }
    // The dialog closes as soon as the values are handed to changePassword; it does not wait for
    // the outcome.
    if (changePasswordOpen.value) {
        ChangePasswordDialog(
            onSave = { current, password, confirmation ->
                model.changePassword(current, password, confirmation)
                changePasswordOpen.value = false
            },
            onDismiss = { changePasswordOpen.value = false },
        )
    }
    // Confirming closes the dialog and then calls resetGuidedChapter.
    if (resetGuidedChapterOpen.value) {
        AlertDialog(
            onDismissRequest = { resetGuidedChapterOpen.value = false },
            containerColor = PaperRaised,
            title = { Text("Reset chapter?", color = Ink) },
            text = { Text("Your progress in this chapter will be cleared and it starts again from the beginning.", color = Ink) },
            confirmButton = {
                TextButton(onClick = {
                    resetGuidedChapterOpen.value = false
                    model.resetGuidedChapter()
                }) { Text("Reset", color = Accent) }
            },
            dismissButton = {
                TextButton(onClick = { resetGuidedChapterOpen.value = false }) { Text("Cancel", color = Muted) }
            },
        )
    }
    // No local flag: the dialog appears whenever the player state holds a review schedule, and
    // closing goes through closeGuidedReviewSchedule.
    state.chapterPlayer?.reviewSchedule?.let { schedule ->
        ReviewScheduleDialog(schedule, onClose = model::closeGuidedReviewSchedule)
    }
}

/**
 * The top bar's navigation icon: closes an open drawer, otherwise goes back one layer when there
 * is one, otherwise opens the drawer.
 */
internal fun handleAppRootDrawerAction(
    drawerState: DrawerState,
    scope: CoroutineScope,
    appState: AppState,
    model: TmtlViewModel,
    context: Activity,
    micGranted: MutableState<Boolean>,
): Any? = when {
    // An open drawer takes priority, so with a back layer present the first tap only closes the
    // drawer. The result is a launched Job or whatever navigateBack returns, hence Any?.
    drawerState.isOpen -> scope.launch { closeAuthenticatedAppDrawer(drawerState) }
    appState.backLayer() != BackLayer.NONE -> model.navigateBack()
    else -> scope.launch { drawerState.open() }
}

/**
 * This `when` expression must be exhaustive over NavTab, so a new tab will not compile until it
 * gets a title here.
 */
private fun tabTitle(tab: NavTab): String = when (tab) {
    NavTab.CHAPTERS -> "Chapters"
    NavTab.STUDY -> "Study"
    NavTab.CARDS -> "Cards"
    NavTab.RECORDINGS -> "Recordings"
    NavTab.GUIDE -> "Jyutping guide"
    NavTab.FEEDBACK -> "Feedback inbox"
    NavTab.SETTINGS -> "Settings"
}

/**
 * A detail card overrides the tab name; for example, a card opened from the Chapters tab shows
 * "Card".
 */
private fun appBarTitle(state: AppState): String =
    if (state.detailCard != null) "Card" else tabTitle(state.selectedTab)

/**
 * One status line under the top bar with a Close button; draws nothing when text is null.
 */
@Composable
private fun MessageBanner(text: String?, error: Boolean, onClose: () -> Unit) {
    // An early return means a cleared message removes the banner and its height entirely.
    if (text == null) return
    Surface(
        color = if (error) MaterialTheme.colorScheme.errorContainer else AccentSoft,
        contentColor = if (error) MaterialTheme.colorScheme.onErrorContainer else AccentDeep,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            Modifier.padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets long text wrap while the Close button keeps its place at the right
            // edge.
            Text(text, modifier = Modifier.weight(1f).padding(vertical = 8.dp))
            TextButton(onClick = onClose) { Text("Close") }
        }
    }
}

/**
 * The text is remembered inside the dialog, so each opening starts empty.
 */
@Composable
private fun FeedbackDialog(
    cardLabel: String?,
    guided: Boolean,
    onSend: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = PaperRaised,
        title = {
            Text(
                when {
                    // Guided feedback is checked first, so a guided step that also has a content
                    // label is still titled as step feedback.
                    guided -> "Feedback on this step"
                    cardLabel != null -> "Report a card issue"
                    else -> "Send feedback"
                },
                color = Ink,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The card or step label appears above the field only when one is set.
                cardLabel?.let { Text(it, color = Muted) }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text("Your feedback") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSend(text.trim()) }, enabled = text.isNotBlank()) {
                // Send stays disabled for whitespace-only text, and the sent text is trimmed.
                Text("Send", color = if (text.isNotBlank()) Accent else Faint)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = Muted) }
        },
    )
}

/**
 * The values are passed on untrimmed, so spaces count toward the 8-character minimum.
 */
@Composable
private fun ChangePasswordDialog(
    onSave: (current: String, password: String, confirmation: String) -> Unit,
    onDismiss: () -> Unit,
) {
    var current by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    // Same rule as account creation: at least 8 characters, typed twice alike.
    val valid = current.isNotEmpty() && password.length >= 8 && password == confirmation
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = PaperRaised,
        title = { Text("Change password", color = Ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PasswordField("Current password", current) { current = it }
                PasswordField("New password", password) { password = it }
                PasswordField("Confirm new password", confirmation) { confirmation = it }
                Text("You will be signed out and sign in again with the new password.", color = Muted)
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(current, password, confirmation) }, enabled = valid) {
                SaveButtonLabel(valid)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = Muted) }
        },
    )
}

@Composable
private fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    // Masks the input and asks for a password keyboard; each field's value lives in the caller.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun ReviewScheduleDialog(schedule: GuidedReviewSchedule, onClose: () -> Unit) {
    // heightIn(max = 420.dp) with verticalScroll keeps a long schedule scrolling inside the dialog
    // instead of growing past the screen.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = PaperRaised,
        title = { Text("Review schedule", color = Ink) },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The checks run in order: loading wins even if an error is set, then the error,
                // then the empty message, and only then the reviews.
                when {
                    schedule.loading -> CircularProgressIndicator(color = Accent)
                    schedule.error != null -> Text(schedule.error, color = MaterialTheme.colorScheme.error)
                    schedule.reviews.isEmpty() -> Text("Nothing is scheduled for review yet.", color = Muted)
                    else -> schedule.reviews.forEach { review ->
                        Column {
                            // Each review shows its target, then skill and due label, then its
                            // source in small muted text.
                            Text(review.targetLabel, color = Ink, fontWeight = FontWeight.SemiBold)
                            Text("${review.skillLabel()} · ${review.dueLabel()}", color = Ink)
                            Text(review.sourceLabel(), color = Muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) { Text("Close", color = Accent) }
        },
    )
}
