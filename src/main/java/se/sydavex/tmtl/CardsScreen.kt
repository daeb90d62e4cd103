package se.sydavex.tmtl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.Card

/**
 * The card list: a search field bound to state.cardQuery and every card whose source text,
 * translation or Jyutping contains the query, ignoring case. A blank query lists all cards.
 */
@Composable
fun CardsScreen(
    state: AppState,
    onQuery: (String) -> Unit,
    onOpen: (Card) -> Unit,
    onToggleStar: (Card) -> Unit,
    onCardIssue: (Card) -> Unit,
) {
    val query = state.cardQuery.trim()
    val cards = remember(state.cards, query) {
        state.cards.filter { card ->
            query.isEmpty() ||
                card.sourceText.contains(query, ignoreCase = true) ||
                card.translation.contains(query, ignoreCase = true) ||
                card.jyutping.contains(query, ignoreCase = true)
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = state.cardQuery,
            onValueChange = onQuery,
            label = { Text("Search cards") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp),
        )
        if (cards.isEmpty() && !state.loading) {
            Text(
                text = if (query.isEmpty()) "No cards yet." else "No cards match \"$query\".",
                color = Muted,
                modifier = Modifier.padding(16.dp),
            )
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys are card ids; every row shares the default (null) content type.
            items(
                count = cards.size,
                key = ItemKeyLookup({ card -> card.id }, cards),
                contentType = ItemContentTypeLookup(NoCardContentType, cards),
            ) { index ->
                CardListItem(cards, index, onOpen, onToggleStar, onCardIssue = onCardIssue, state = state)
            }
        }
    }
}
