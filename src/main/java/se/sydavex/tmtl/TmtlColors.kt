/*
 * The app's colours. Ink, Accent, Line, Muted and Paper have the same values as the tmtl_* colour
 * resources, which the Android theme uses before Compose draws.
 */
package se.sydavex.tmtl

import androidx.compose.ui.graphics.Color

internal val Ink = Color(0xFF1F2328)
internal val Accent = Color(0xFFB4462B)
internal val AccentDeep = Color(0xFF7E2E1B)
internal val AccentSoft = Color(0xFFF6E3DC)
internal val Muted = Color(0xFF6B6F76)
internal val Faint = Color(0xFFA9ACB1)
internal val Line = Color(0xFFDDD8CC)
internal val Paper = Color(0xFFF7F5EF)
internal val PaperDeep = Color(0xFFEFEBE1)
internal val PaperRaised = Color(0xFFFFFFFF)
internal val Pinned = Color(0xFFC9A227)
internal val PinnedSoft = Color(0xFFFBF4DC)
internal val GuidedBorder = Color(0xFFD3CEC2)
internal val GuidedSuccess = Color(0xFF2E7D4F)
internal val GuidedTextSecondary = Color(0xFF55595F)
