package se.sydavex.tmtl

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import se.sydavex.tmtl.audio.AudioPlayback
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.ConnectCard
import se.sydavex.tmtl.model.visibleConnectCards
import se.sydavex.tmtl.model.visibleConnectMatchedCardIds
import se.sydavex.tmtl.model.visibleConnectRoundSequence
import se.sydavex.tmtl.network.TmtlApi

/**
 * The Connect game: the round's Cantonese words on the left and their English meanings, shuffled,
 * on the right. Tapping a word and then its meaning marks the pair matched; a wrong meaning is
 * shown as wrong until the next tap. The selection and the shuffle start over with each round.
 * Learn beside a word opens its card.
 */
@Composable
fun ConnectScreen(
    state: AppState,
    viewModel: TmtlViewModel,
    api: TmtlApi,
) {
    val cards = state.visibleConnectCards()
    val matched = state.visibleConnectMatchedCardIds()
    val round = state.visibleConnectRoundSequence()
    val showCantoneseCharacters = state.user?.showCantoneseCharacters != false
    val context = LocalContext.current
    val playback = remember(api) { AudioPlayback(context, api) }
    DisposableEffect(playback) { ConnectScreenPlaybackDisposable(playback) }
    val scope = rememberCoroutineScope()
    var playingId by remember { mutableStateOf<Long?>(null) }
    // Card ids as strings, so the go-to-learn actions can be handed the same states: the picked
    // word and the meaning shown as not its pair. This screen keeps no tried or matched pairs of its
    // own (the view model holds the matches), so those two maps stay empty.
    val matchSelection = remember(round) { mutableStateOf<String?>(null) }
    val revealed = remember(round) { mutableStateOf<String?>(null) }
    val answers = remember(round) { mutableStateOf(emptyMap<String, String>()) }
    val matchedLeft = remember(round) { mutableStateOf(emptyMap<String, String>()) }
    val matchedIds = matched.map { it.toString() }.toSet()
    val meanings = remember(round, cards) { cards.shuffled() }
    val complete = cards.isNotEmpty() && cards.all { it.id in matched }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Connect words",
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            TextButton(onClick = { viewModel.closeConnect() }) { Text("Leave", color = Muted) }
        }
        Text(
            text = when {
                cards.isEmpty() -> "No words are ready to connect yet."
                complete -> "Round complete."
                else -> "Tap a Cantonese word, then its English meaning."
            },
            color = Muted,
            fontSize = 13.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                cards.forEach { card ->
                    val done = card.id in matched
                    val id = card.id.toString()
                    val starCard = state.cards.firstOrNull { it.id == card.id }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (matchSelection.value == id) AccentSoft else if (done) PaperDeep else PaperRaised)
                            .border(1.dp, if (done) GuidedSuccess else Line, RoundedCornerShape(12.dp))
                            .clickable(enabled = !done) {
                                matchSelection.value = id
                                revealed.value = null
                            }
                            .padding(start = 10.dp, top = 4.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            if (showCantoneseCharacters) {
                                Text(text = card.cantonese, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                            }
                            Text(text = card.jyutping, color = Accent, fontSize = 12.sp)
                        }
                        // Once the round is complete its words form the list to learn from.
                        IconButton(
                            onClick = {
                                if (complete) {
                                    ConnectCardListGotoLearnAction(card, matchedIds, viewModel, cards, revealed, answers, matchSelection, matchedLeft)()
                                } else {
                                    ConnectCardGotoLearnAction(card, matchedIds, viewModel, cards, revealed, answers, matchSelection, matchedLeft)()
                                }
                            },
                            modifier = Modifier.size(36.dp),
                        ) { Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = "Learn", modifier = Modifier.size(21.dp), tint = Accent) }
                        if (card.audioUrls.isNotEmpty()) {
                            IconButton(
                                onClick = {
                                    if (playingId == card.id) {
                                        playback.stop()
                                        playingId = null
                                    } else {
                                        playingId = card.id
                                        scope.launch {
                                            try {
                                                playback.play(card.audioUrls.first(), onCompleted = { if (playingId == card.id) playingId = null })
                                            } catch (e: Exception) {
                                                if (e is CancellationException) throw e
                                                if (playingId == card.id) playingId = null
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.size(36.dp),
                            ) { ConnectOptionAudioIcon(playingId == card.id) }
                        }
                        // Starring needs the full card, so the star shows only for cards the
                        // card list has loaded.
                        if (starCard != null) {
                            IconButton(
                                onClick = { viewModel.toggleStar(starCard) },
                                modifier = Modifier.size(36.dp),
                            ) { ConnectOptionStarIcon(starCard.starred) }
                        }
                    }
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                meanings.forEach { card ->
                    val done = card.id in matched
                    val id = card.id.toString()
                    Text(
                        text = card.english,
                        color = when {
                            done -> GuidedSuccess
                            revealed.value == id -> MaterialTheme.colorScheme.error
                            else -> Ink
                        },
                        fontSize = 15.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (done) PaperDeep else PaperRaised)
                            .border(
                                1.dp,
                                when {
                                    done -> GuidedSuccess
                                    revealed.value == id -> MaterialTheme.colorScheme.error
                                    else -> Line
                                },
                                RoundedCornerShape(12.dp),
                            )
                            .clickable(enabled = !done && matchSelection.value != null) {
                                if (matchSelection.value == id) {
                                    viewModel.markConnectMatched(card.id)
                                    matchSelection.value = null
                                    revealed.value = null
                                } else {
                                    revealed.value = id
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 12.dp),
                    )
                }
            }
        }
        if (revealed.value != null) {
            Text(text = "Not a pair. Try another meaning.", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        Button(
            onClick = { viewModel.newConnectRound() },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Accent),
        ) { Text(if (complete) "Next round" else "New round") }
    }
}

/**
 * Leaves the round to learn [card]: a pick left on it is dropped with its wrong meaning, so no
 * half-made pair stays behind, and the card opens. Matched pairs stay with the view model.
 */
internal fun connectCardGotoLearn(
    card: ConnectCard,
    selectedIds: Set<String>,
    model: TmtlViewModel,
    visibleCards: List<ConnectCard>,
    revealed: MutableState<String?>,
    answers: MutableState<Map<String, String>>,
    matchSelection: MutableState<String?>,
    matchedLeft: MutableState<Map<String, String>>,
): Any? {
    if (matchSelection.value == card.id.toString()) {
        matchSelection.value = null
        revealed.value = null
    }
    model.openCard(card.id)
    return null
}

/** Learns a word from the finished round's list: every pair is matched, so the card just opens. */
internal fun connectCardListGotoLearn(
    card: ConnectCard,
    selectedIds: Set<String>,
    model: TmtlViewModel,
    visibleCards: List<ConnectCard>,
    revealed: MutableState<String?>,
    answers: MutableState<Map<String, String>>,
    matchSelection: MutableState<String?>,
    matchedLeft: MutableState<Map<String, String>>,
): Any? = connectCardGotoLearn(card, selectedIds, model, visibleCards, revealed, answers, matchSelection, matchedLeft)
