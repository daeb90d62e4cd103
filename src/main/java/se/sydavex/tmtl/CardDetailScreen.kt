package se.sydavex.tmtl

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.CardStats
import se.sydavex.tmtl.network.TmtlApi

private val DetailTabs = listOf("History", "Card", "Related")

/**
 * One card's detail in three tabs: its review history, the card itself (the detail panel) and
 * every related word and sentence. detailTab picks the tab and onTabChange asks for another.
 * The screen owns the note drafts and open flags the panel writes, and shows the editors for
 * them; the admin comments come from card.adminComments by kind. A commentTarget of "private"
 * or "public" opens that editor when the card is shown (public only with allowCommentEditing).
 * onCardIssue reports an issue with the card.
 */
@Composable
fun CardDetailScreen(
    card: Card,
    stats: CardStats,
    api: TmtlApi,
    viewModel: TmtlViewModel,
    commentTarget: String?,
    allowCommentEditing: Boolean,
    detailTab: Int,
    onTabChange: (Int) -> Unit,
    showCantoneseCharacters: Boolean,
    onCardIssue: (Card) -> Unit,
) {
    val noteDraft = remember(card.id) { mutableStateOf("") }
    val noteEditorOpen = remember(card.id) { mutableStateOf(false) }
    val publicCommentDraft = remember(card.id) { mutableStateOf("") }
    val publicCommentOpen = remember(card.id) { mutableStateOf(false) }
    val adminPrivateComment = card.adminComments.firstOrNull { it.kind == "private" }
    val adminPublicComment = card.adminComments.firstOrNull { it.kind == "public" }
    LaunchedEffect(card.id, commentTarget) {
        when {
            commentTarget == "private" -> {
                noteDraft.value = if (allowCommentEditing) adminPrivateComment?.body.orEmpty() else card.notes.orEmpty()
                noteEditorOpen.value = true
            }
            commentTarget == "public" && allowCommentEditing -> {
                publicCommentDraft.value = adminPublicComment?.body.orEmpty()
                publicCommentOpen.value = true
            }
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = detailTab, containerColor = Paper, contentColor = Accent) {
            DetailTabs.forEachIndexed { index, title ->
                Tab(
                    selected = index == detailTab,
                    onClick = { onTabChange(index) },
                    text = { Text(title, color = if (index == detailTab) Accent else Muted) },
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            when (detailTab) {
                0 -> CardHistory(stats)
                2 -> CardRelated(card, viewModel, showCantoneseCharacters)
                else -> CardDetailColumnContent(
                    viewModel,
                    card,
                    onCardIssue,
                    showCantoneseCharacters,
                    noteDraft,
                    allowCommentEditing,
                    adminPrivateComment,
                    noteEditorOpen,
                    publicCommentDraft,
                    adminPublicComment,
                    publicCommentOpen,
                    api,
                    stats,
                )(this)
            }
        }
    }
    if (noteEditorOpen.value) {
        AlertDialog(
            onDismissRequest = { noteEditorOpen.value = false },
            confirmButton = { NoteSaveButton(noteEditorOpen, viewModel, card, noteDraft)() },
            dismissButton = { TextButton(onClick = { noteEditorOpen.value = false }) { Text("Cancel") } },
            title = { Text(if (allowCommentEditing) "Private admin note" else "Private notes") },
            text = {
                OutlinedTextField(
                    value = noteDraft.value,
                    onValueChange = { noteDraft.value = it },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }
    if (publicCommentOpen.value) {
        AlertDialog(
            onDismissRequest = { publicCommentOpen.value = false },
            confirmButton = { PublicCommentSaveButton(publicCommentOpen, viewModel, card, publicCommentDraft)() },
            dismissButton = { TextButton(onClick = { publicCommentOpen.value = false }) { Text("Cancel") } },
            title = { Text("Public note") },
            text = {
                OutlinedTextField(
                    value = publicCommentDraft.value,
                    onValueChange = { publicCommentDraft.value = it },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }
}

/**
 * A count over its label, for the stats row of the detail panel.
 */
@Composable
internal fun Stat(label: String, value: String) {
    Column {
        Text(text = value, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(text = label, color = Muted, fontSize = 11.sp)
    }
}

/**
 * Every review event of the card in the order the server gives them.
 */
@Composable
private fun CardHistory(stats: CardStats) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (stats.events.isEmpty()) {
            Text(text = "Not studied yet.", color = Muted, fontSize = 13.sp)
        }
        stats.events.forEach { event ->
            Column {
                Text(text = event.rating, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(text = event.reviewedAt, color = Muted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * The sentences using the card and the words in it; a tap opens that card.
 */
@Composable
private fun CardRelated(card: Card, viewModel: TmtlViewModel, showCantoneseCharacters: Boolean) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (card.sentenceConnections.isEmpty() && card.wordConnections.isEmpty()) {
            Text(text = "No related cards.", color = Muted, fontSize = 13.sp)
        }
        listOf(
            "Sentences using this card" to card.sentenceConnections,
            "Words in this sentence" to card.wordConnections,
        ).filter { it.second.isNotEmpty() }.forEach { (title, connections) ->
            Text(text = title, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            connections.forEach { connection ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(11.dp))
                        .background(PaperDeep)
                        .clickable { CardDetailColumnContent.openConnection(viewModel, connection) }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    Text(text = connection.sourceText, color = Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    if (showCantoneseCharacters) {
                        Text(text = connection.translation, color = GuidedTextSecondary, fontSize = 12.sp)
                    }
                    Text(text = connection.jyutping, color = AccentDeep, fontSize = 12.sp)
                }
            }
        }
    }
}
