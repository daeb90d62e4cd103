/*
 * Renders one lazy-list entry as a full-width, clickable Material 3 card with rounded corners and
 * a thin border. It casts the item at the given index to the model Card and hands it to
 * cardClickAction and cardContent.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import se.sydavex.tmtl.model.AppState

/**
 * Keeping the list, view model and state as fields lets this item renderer be passed around as a
 * single object. Every index it receives must point at a model Card.
 */
internal class CardItemContent(
    private val items: List<Any>,
    private val viewModel: TmtlViewModel,
    private val state: AppState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Model card, not the material3 Card composable
        val card = items[index] as se.sydavex.tmtl.model.Card
        Card(modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = cardClickAction(viewModel, card)), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(
            containerColor = PaperRaised
        ), border = BorderStroke(1.dp, Line)) {
            cardContent(viewModel, card, state)
        }
    }
}
