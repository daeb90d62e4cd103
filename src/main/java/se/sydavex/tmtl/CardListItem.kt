/*
 * Wraps one card from the list in a rounded, bordered Material card whose whole surface calls
 * onOpen. It hands the card's contents and the star and issue callbacks to CardColumnContent.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.Card

@Composable
fun LazyItemScope.CardListItem(
    items: List<Card>,
    index: Int,
    onOpen: (Card) -> Unit,
    onToggleStar: (Card) -> Unit,
    onCardIssue: (Card) -> Unit,
    state: AppState
) {
    // The index must lie within items, since the list is read directly and an out-of-range index
    // throws.
    val card = items[index]
    androidx.compose.material3.Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen(card) },
        shape = RoundedCornerShape(17.dp),
        colors = CardDefaults.cardColors(containerColor = PaperRaised),
        border = BorderStroke(1.dp, Line),
        content = { CardColumnContent(onToggleStar, card, onCardIssue, state) }
    )
}
