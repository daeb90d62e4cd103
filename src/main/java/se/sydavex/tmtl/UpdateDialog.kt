package se.sydavex.tmtl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import se.sydavex.tmtl.update.AppUpdate

/**
 * Offers a newer build. A mandatory update can be neither dismissed nor closed by back or an
 * outside tap. The install result message stays under the notes; when it asks for the install
 * permission, a button opens that setting.
 */
@Composable
fun UpdateDialog(
    update: AppUpdate,
    installing: Boolean,
    message: String?,
    mandatory: Boolean,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
    onDismissMessage: () -> Unit,
    onOpenInstallSettings: () -> Unit
) {
    AlertDialog(
        onDismissRequest = { if (!mandatory) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !mandatory, dismissOnClickOutside = !mandatory),
        containerColor = PaperRaised,
        title = { Text("Update available", color = Ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Version ${update.versionName}", color = Ink, fontWeight = FontWeight.SemiBold)
                update.notes?.let { Text(it, color = Muted) }
                message?.let {
                    Text(it, color = Ink, style = MaterialTheme.typography.bodyMedium)
                    // The view model asks for the permission with "Allow TMTL to install updates…".
                    if (it.startsWith("Allow")) {
                        TextButton(onClick = onOpenInstallSettings) { Text("Open settings", color = Accent) }
                    }
                    TextButton(onClick = onDismissMessage) { Text("OK", color = Muted) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onInstall, enabled = !installing) {
                UpdateDialogButtonContent(installing)
            }
        },
        dismissButton = if (mandatory) null else {
            { TextButton(onClick = onDismiss, enabled = !installing) { Text("Later", color = Muted) } }
        },
    )
}
