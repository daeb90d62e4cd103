/*
 * Draws one card's row: a flexible text column with the source text, an optional translation line
 * and the jyutping, then star and issue buttons, a headphone marker when any audio exists, and a
 * review-count label. The buttons return the whole card through onToggleStar and onCardIssue, so
 * the caller decides what changes. The state is read only to decide whether the translation line
 * appears.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.Card

@Composable
internal fun CardColumnContent(
    onToggleStar: (Card) -> Unit,
    card: Card,
    onCardIssue: (Card) -> Unit,
    state: AppState
) {

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the column whatever width remains after the buttons, marker and count
        // label, so its one-line texts are cut with an ellipsis instead of pushing those aside.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = card.sourceText,
                color = Ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The line is hidden only when the flag is explicitly false. A null user or a null
            // flag still shows the translation.
            if (state.user?.showCantoneseCharacters != false) {
                Text(
                    text = card.translation,
                    color = Muted,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Text(
                text = card.jyutping,
                color = Accent,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        IconButton(
            onClick = { onToggleStar(card) },
            modifier = Modifier.size(48.dp),
            content = {
                CardStarIcon(card)()
            }
        )
        // The issue button is smaller than the star button (36dp against 48dp).
        IconButton(
            onClick = { onCardIssue(card) },
            modifier = Modifier.size(36.dp),
            content = {
                CardIssueIcon()
            }
        )
        // Any one of five audio sources shows the marker: hasAudio, either recording URL, or a
        // non-empty recordings list. The spacer appears only together with the icon.
        if (card.hasAudio || card.userRecordingUrl != null || card.adminRecordingUrl != null || card.recordings.isNotEmpty() || card.adminRecordings.isNotEmpty()) {
            Icon(
                imageVector = Icons.Outlined.Headphones,
                contentDescription = "Audio available",
                modifier = Modifier.size(18.dp),
                tint = Accent,
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        // A count of 1 reads "Studied once". Any other value, including 0, shows the number, e.g.
        // "Studied 0 times" or "Studied 3 times".
        Text(
            text = if (card.reviewCount == 1) "Studied once" else "Studied ${card.reviewCount} times",
            color = Muted,
            fontSize = 11.sp
        )
    }
}
