/*
 * The app's root composable: it collects the view model's state and draws TmtlAppContent inside a
 * MaterialTheme built from the app colours.
 */
package se.sydavex.tmtl

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import se.sydavex.tmtl.network.TmtlApi

@Composable
fun TmtlApp(model: TmtlViewModel, api: TmtlApi) {
    // TmtlAppContent takes the State itself, so each branch reads the newest value.
    val state = model.state.collectAsState()
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Accent,
            onPrimary = PaperRaised,
            primaryContainer = AccentSoft,
            onPrimaryContainer = AccentDeep,
            secondary = AccentDeep,
            secondaryContainer = AccentSoft,
            onSecondaryContainer = AccentDeep,
            background = Paper,
            onBackground = Ink,
            surface = Paper,
            onSurface = Ink,
            surfaceVariant = PaperDeep,
            onSurfaceVariant = Muted,
            surfaceContainer = PaperRaised,
            outline = Line,
        ),
    ) {
        TmtlAppContent(model, api, state)
    }
}

/**
 * Size for people: 512 gives "512 B", 1536 gives "1.5 KB" and 5 242 880 gives "5.0 MB".
 */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
}
