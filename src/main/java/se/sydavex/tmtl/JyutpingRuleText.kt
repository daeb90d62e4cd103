package se.sydavex.tmtl

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.JyutpingSegment

/**
 * One colour per rule colorIndex, taken in turn; an index past the end wraps around.
 */
private val RuleColors = listOf(AccentDeep, GuidedSuccess, Pinned, Ink, GuidedTextSecondary)

/**
 * Draws card.jyutping. With an annotation, each segment that names a rule takes that rule's
 * colour and every other segment takes color; without one, the whole line is plain color.
 * showCantoneseCharacters is part of the call form; the Jyutping line is drawn the same either way.
 */
@Composable
internal fun JyutpingRuleText(
    card: Card,
    color: Color,
    showCantoneseCharacters: Boolean,
) {
    val annotation = card.jyutpingAnnotation
    if (annotation == null) {
        Text(text = card.jyutping, color = color, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        return
    }
    val ruleColors = annotation.rules.associate { rule -> rule.id to RuleColors[rule.colorIndex.mod(RuleColors.size)] }
    // Top-level segments win; otherwise the tokens give them, a token without segments standing
    // for itself (spaces and punctuation). With neither, the annotation text is one plain segment.
    val segments = annotation.segments
        .ifEmpty { annotation.tokens.flatMap { token -> token.segments.ifEmpty { listOf(JyutpingSegment(token.text)) } } }
        .ifEmpty { listOf(JyutpingSegment(annotation.text.ifBlank { card.jyutping })) }
    Text(
        text = buildAnnotatedString {
            segments.forEach { segment ->
                withStyle(SpanStyle(color = ruleColors[segment.ruleId] ?: color)) { append(segment.text) }
            }
        },
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium,
    )
}
