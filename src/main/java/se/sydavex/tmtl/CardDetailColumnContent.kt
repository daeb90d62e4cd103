/*
 * Renders the detail panel for one card as a Compose column: source text, optional translation,
 * Jyutping, private and public notes, chapter chips, related cards, study stats, audio controls
 * and the card ID. All data comes from the constructor (the card, its stats, admin comments and
 * shared MutableState holders). The panel never edits text itself: tapping a note box copies the
 * current text into a draft state and flips an "open" flag, and some other composable reading
 * those states shows the editor. Star, report, delete-audio, request-audio and related-card taps
 * go to the view model or to the onCardIssue callback. The allowCommentEditing flag switches the
 * panel between an admin layout (editable admin notes, capture only) and a learner layout (own
 * notes, read-only admin comments, playback and audio requests).
 */
package se.sydavex.tmtl

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import se.sydavex.tmtl.model.AdminComment
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.CardConnection
import se.sydavex.tmtl.model.CardStats
import se.sydavex.tmtl.model.Recording
import se.sydavex.tmtl.network.TmtlApi

/**
 * Holds everything one render needs, so invoke takes no card data of its own. The MutableState
 * fields are owned by the caller: this class only writes noteDraft, noteEditorOpen,
 * publicCommentDraft and publicCommentOpen, always as a draft first and then the open flag.
 * adminPrivateComment and adminPublicComment are read only when allowCommentEditing is true.
 */
internal class CardDetailColumnContent(
    private val viewModel: TmtlViewModel,
    private val card: Card,
    private val onCardIssue: (Card) -> Unit,
    private val showCantoneseCharacters: Boolean,
    private val noteDraft: MutableState<String>,
    private val allowCommentEditing: Boolean,
    private val adminPrivateComment: AdminComment?,
    private val noteEditorOpen: MutableState<Boolean>,
    private val publicCommentDraft: MutableState<String>,
    private val adminPublicComment: AdminComment?,
    private val publicCommentOpen: MutableState<Boolean>,
    private val api: TmtlApi,
    private val stats: CardStats,
) {
    /**
     * Draws the whole panel for the current card. The columnScope argument is not read in the
     * body; layout runs through the Box and Column created here.
     */
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        // The Box lets the star and flag icons sit over the top-right corner while the main column
        // fills the width beneath them.
        Box(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Aligned TopEnd inside the Box and drawn before the content column, so it shares
            // space with the top of the text rather than pushing it down.
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 4.dp, end = 4.dp),
            ) {
                // The icon comes from card.starred, so it changes only when the view model
                // supplies a card with the new value and this panel recomposes.
                IconButton(
                    onClick = {
                        viewModel.toggleStar(
                            card,
                        )
                    },
                ) {
                    Icon(
                        imageVector = if (card.starred) Icons.Filled.Star else Icons.Outlined.StarBorder,
                        contentDescription = "Star card",
                        tint = Accent,
                    )
                }
                // Reporting is left to the caller through onCardIssue; this panel only passes the
                // current card along.
                IconButton(
                    onClick = {
                        onCardIssue(
                            card,
                        )
                    },
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Flag,
                        contentDescription = "Report card issue",
                        tint = Muted,
                    )
                }
            }
            // The main content column; the 5.dp spacing applies between every child, including the
            // blocks that are conditional.
            Column(
                modifier = Modifier
                    .padding(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(
                    text = card.sourceText,
                    color = Ink,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The translation line is shown only when showCantoneseCharacters is set; the
                // Jyutping line below is drawn in both cases.
                if (showCantoneseCharacters) {
                    Text(
                        text = card.translation,
                        color = Ink,
                        fontSize = 22.sp,
                    )
                }
                // Gets showCantoneseCharacters = true as a constant, not the panel's own setting.
                JyutpingRuleText(
                    card = card,
                    color = Accent,
                    showCantoneseCharacters = true,
                )
                // The private note box: the whole rounded area is clickable, and the clip comes
                // before background and clickable so both the fill and the touch ripple follow the
                // 12.dp corners.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(PaperDeep)
                        .border(
                            1.dp,
                            Line,
                            RoundedCornerShape(12.dp),
                        )
                        .clickable {
                            // Seeds the editor with the raw stored text: an admin edits the admin
                            // private comment body, a learner edits card.notes, and null becomes
                            // "". A body of only spaces is loaded as is, even though the box shows
                            // the placeholder for it.
                            val edit = if (allowCommentEditing) {
                                adminPrivateComment?.body.orEmpty()
                            } else {
                                card.notes.orEmpty()
                            }
                            // The draft is written before the open flag so the editor never shows
                            // the previous card's text when it opens.
                            noteDraft.value = edit
                            noteEditorOpen.value = true
                        }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The heading and the edit icon share one row; weight(1f) gives the
                        // heading all spare width so the icon stays at the right edge.
                        Text(
                            text = if (allowCommentEditing) "Private admin note" else "Private notes",
                            modifier = Modifier.weight(1f),
                            color = Muted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Icon(
                            imageVector = Icons.Outlined.Edit,
                            contentDescription = "Edit private note",
                            tint = Accent,
                            modifier = Modifier.size(15.dp),
                        )
                    }
                    // Chooses the same source as the click handler, then falls back to a
                    // placeholder for null or blank text. Example: an admin whose private comment
                    // body is "  " gets "Add a private admin note."; a learner with notes "tone 2"
                    // gets "tone 2".
                    val note = if (allowCommentEditing) {
                        adminPrivateComment?.body
                    } else {
                        card.notes
                    }?.takeIf { it.isNotBlank() } ?: if (allowCommentEditing) {
                        "Add a private admin note."
                    } else {
                        "Add a private comment for your future self."
                    }
                    // hasNote repeats the source choice and is true only for non-null, non-blank
                    // text, so it always agrees with whether note above is real text or a
                    // placeholder.
                    val hasNote = if (allowCommentEditing) {
                        adminPrivateComment?.body
                    } else {
                        card.notes
                    }?.isNotBlank() == true
                    // Real notes are drawn in Ink with a normal style; placeholders are Muted and
                    // italic.
                    Text(
                        text = note,
                        color = if (hasNote) Ink else Muted,
                        fontSize = 13.sp,
                        fontStyle = if (hasNote) FontStyle.Normal else FontStyle.Italic,
                    )
                }
                // The public comment box is shown only in the admin layout; learners see public
                // and private admin comments read-only further down.
                if (allowCommentEditing) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(PaperDeep)
                            .border(
                                1.dp,
                                Line,
                                RoundedCornerShape(12.dp),
                            )
                            .clickable {
                                // Same draft-then-open order as the private note, filling
                                // publicCommentDraft from the admin public comment or "" when
                                // there is none.
                                publicCommentDraft.value = adminPublicComment?.body.orEmpty()
                                publicCommentOpen.value = true
                            }
                            .padding(11.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                        ) {
                            Text(
                                text = "Public note",
                                modifier = Modifier.weight(1f),
                                color = Muted,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Icon(
                                imageVector = Icons.Outlined.Edit,
                                contentDescription = "Edit public comment",
                                tint = Accent,
                                modifier = Modifier.size(15.dp),
                            )
                        }
                        // A null, missing or blank body falls back to the learner-facing
                        // placeholder text.
                        val note = adminPublicComment?.body?.takeIf { it.isNotBlank() }
                            ?: "Add a public comment for learners."
                        Text(
                            text = note,
                            color = if (adminPublicComment?.body.isNullOrBlank()) {
                                Muted
                            } else {
                                Ink
                            },
                            fontSize = 13.sp,
                            fontStyle = if (adminPublicComment?.body.isNullOrBlank()) {
                                FontStyle.Italic
                            } else {
                                FontStyle.Normal
                            },
                        )
                    }
                }
                // In the learner layout every entry in card.adminComments is listed in stored
                // order; nothing is shown for an empty list, and these boxes have no click
                // handler.
                if (!allowCommentEditing) {
                    card.adminComments.forEach { comment ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(PaperDeep)
                                .border(
                                    1.dp,
                                    Line,
                                    RoundedCornerShape(12.dp),
                                )
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Only the exact kind "private" is labelled "Admin note"; any other
                            // kind value, including an unexpected one, is labelled "Public note".
                            Text(
                                text = if (comment.kind == "private") "Admin note" else "Public note",
                                color = Muted,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                text = comment.body,
                                color = Ink,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                // Chapter chips scroll sideways in a single row instead of wrapping, so any number
                // of chapters keeps the row one chip tall.
                if (card.chapters.isNotEmpty()) {
                    Row(
                        modifier = Modifier.horizontalScroll(
                            rememberScrollState(),
                        ),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // clip comes before background so each chip's fill is drawn as a 50.dp
                        // pill, which is fully round at the ends for chips of this height.
                        card.chapters.forEach { chapter ->
                            Text(
                                text = chapter.name,
                                color = AccentDeep,
                                fontSize = 11.sp,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(50.dp))
                                    .background(AccentSoft)
                                    .padding(horizontal = 8.dp, vertical = 5.dp),
                            )
                        }
                    }
                }
                // Sentence connections win when present; word connections are shown only when the
                // card has no sentence connections. Example: 0 sentence connections and 2 word
                // connections give two rows under "Words in this sentence".
                val related = card.sentenceConnections.ifEmpty { card.wordConnections }
                if (related.isNotEmpty()) {
                    // The heading checks sentenceConnections again so it always names the list
                    // that ifEmpty chose.
                    Text(
                        text = if (card.sentenceConnections.isNotEmpty()) {
                            "Sentences using this card"
                        } else {
                            "Words in this sentence"
                        },
                        modifier = Modifier.padding(top = 6.dp),
                        color = Ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Each related row is clickable over its full width and opens that card
                    // through openConnection; the weighted Column keeps the open icon at the right
                    // edge.
                    related.forEach { connection ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(11.dp))
                                .background(PaperDeep)
                                .clickable { openConnection(viewModel, connection) }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text(
                                    text = connection.sourceText,
                                    color = Ink,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // As in the header, the translation line follows
                                // showCantoneseCharacters while Jyutping is always shown.
                                if (showCantoneseCharacters) {
                                    Text(
                                        text = connection.translation,
                                        color = GuidedTextSecondary,
                                        fontSize = 12.sp,
                                    )
                                }
                                Text(
                                    text = connection.jyutping,
                                    color = AccentDeep,
                                    fontSize = 12.sp,
                                )
                            }
                            Icon(
                                imageVector = Icons.Outlined.OpenInNew,
                                contentDescription = "Open related card",
                                tint = Muted,
                                modifier = Modifier.size(17.dp),
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Studied counts every event in stats.events, so an empty list shows 0 for
                        // all three stats.
                        Stat(
                            label = "Studied",
                            value = stats.events.size.toString(),
                        )
                        // Only the exact rating string "known" counts here.
                        Stat(
                            label = "Known",
                            value = stats.events.count { it.rating == "known" }.toString(),
                        )
                        // Every rating other than "known" counts as practice, so Known plus
                        // Practice always equals Studied. Example: 5 events, 3 rated "known",
                        // shows 5, 3 and 2.
                        Stat(
                            label = "Practice",
                            value = stats.events.count { it.rating != "known" }.toString(),
                        )
                    }
                }
                // Builds the reference audio list: all admin recording URLs, then the single admin
                // URL and the source audio URL when they are not null, without duplicates and in
                // first-seen order. Example: admin recordings [a, b], adminRecordingUrl a and no
                // source audio give [a, b].
                val callableRecordingUrls = (card.adminRecordings.map(Recording::url) + listOfNotNull(
                    card.adminRecordingUrl,
                    card.sourceAudioUrl,
                )).distinct()
                // The learner's own take: userRecordingUrl if set, otherwise the first of
                // card.recordings; null when neither exists. Example: no user URL and recordings
                // [r1, r2] gives r1's URL.
                val reviewRecordingUrl = card.userRecordingUrl
                    ?: card.recordings.firstOrNull()?.url
                // Admins only capture; learners hear their own take first, otherwise the reference audio.
                when {
                    // The branches are tried in order, so an admin always gets only the capture
                    // button, even when the card has recordings.
                    allowCommentEditing -> {
                        RecordingCaptureButton(
                            card = card,
                            viewModel = viewModel,
                            api = api,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Reached only by learners who have their own recording; they get playback of
                    // that one URL, a delete button and the capture button.
                    reviewRecordingUrl != null -> {
                        // Keyed on card.id, so an open delete dialog resets to closed when the
                        // panel moves to another card instead of carrying over.
                        var alertOpen by remember(card.id) { mutableStateOf(false) }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RecordingPlayButton(
                                urls = listOf(reviewRecordingUrl),
                                api = api,
                                label = "Play your audio",
                            )
                            IconButton(
                                onClick = { alertOpen = true },
                                modifier = Modifier.size(38.dp),
                            ) {
                                Icon(
                                    imageVector = Icons.Outlined.Delete,
                                    contentDescription = "Delete your audio",
                                    tint = Muted,
                                )
                            }
                        }
                        // Confirm closes the dialog before asking the view model to delete;
                        // dismiss and cancel only close it, so nothing is deleted without pressing
                        // Delete.
                        if (alertOpen) {
                            AlertDialog(
                                onDismissRequest = { alertOpen = false },
                                confirmButton = {
                                    TextButton(
                                        onClick = {
                                            alertOpen = false
                                            viewModel.deleteRecording(card)
                                        },
                                    ) {
                                        Text("Delete")
                                    }
                                },
                                dismissButton = {
                                    TextButton(onClick = { alertOpen = false }) {
                                        Text("Cancel")
                                    }
                                },
                                title = { Text("Delete your audio?") },
                                text = { Text("Your recording for this card will be removed.") },
                            )
                        }
                        // Capture stays available under the playback row, so a learner can record
                        // a new take without deleting the old one first.
                        RecordingCaptureButton(
                            card = card,
                            viewModel = viewModel,
                            api = api,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // A learner with no take of their own but some reference audio hears the whole
                    // deduplicated list through one play button.
                    callableRecordingUrls.isNotEmpty() -> {
                        RecordingPlayButton(
                            urls = callableRecordingUrls,
                            api = api,
                            modifier = Modifier.fillMaxWidth(),
                            label = "Play audio",
                        )
                        RecordingCaptureButton(
                            card = card,
                            viewModel = viewModel,
                            api = api,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    else -> {
                        // No audio of any kind: only the capture button is drawn.
                        RecordingCaptureButton(
                            card = card,
                            viewModel = viewModel,
                            api = api,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // The request button appears only for learners on cards with no reference audio;
                // having a personal recording does not hide it.
                if (!allowCommentEditing && callableRecordingUrls.isEmpty()) {
                    // Once the card is marked adminAudioRequested the button stays visible but
                    // disabled, and its label switches to "Audio requested".
                    val canRequestMore = !card.adminAudioRequested
                    OutlinedButton(
                        onClick = {
                            if (!card.adminAudioRequested) {
                                // The click checks the flag again, so requestRecording is only
                                // called while the card has no request on record, even if a click
                                // arrives before the disabled state is drawn.
                                viewModel.requestRecording(card)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canRequestMore,
                        shape = RoundedCornerShape(12.dp),
                        contentPadding = PaddingValues(
                            horizontal = 10.dp,
                            vertical = 6.dp,
                        ),
                    ) {
                        Text(if (card.adminAudioRequested) "Audio requested" else "Request audio")
                    }
                }
                // The card ID is drawn last in a faded, small style.
                Text(
                    text = "Card ID ${card.id}",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Muted.copy(alpha = 0.72f),
                    fontSize = 10.sp,
                )
            }
        }
    }

    /**
     * openConnection sits in the companion object, so it needs no panel instance: the view model
     * and the connection are passed in directly.
     */
    companion object {
        @JvmStatic
        fun openConnection(viewModel: TmtlViewModel, connection: CardConnection) {
            // Only the connection's id is handed on; the view model's openCard decides how that
            // card is loaded and shown.
            viewModel.openCard(connection.id)
        }
    }
}
