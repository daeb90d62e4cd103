/*
 * Draws the settings page as one scrolling column with three titled sections (Display, Account,
 * Offline chapters) split by dividers. It keeps no state of its own: the switch position and the
 * cache label come in as parameters, and every tap is handed to a callback. The caller therefore
 * owns the setting value, the password flow and the cache reset, and must pass the new switch
 * value back for the screen to show it.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(
    showCantoneseCharacters: Boolean,
    onShowCantoneseCharactersChange: (Boolean) -> Unit,
    onChangePassword: () -> Unit,
    cacheStatsLabel: String,
    onReset: () -> Unit
) {
    // The scroll modifier comes before the padding, so the 24 dp padding sits inside the scrolled
    // content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Display", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Ink)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight of 1 lets the label take all free width, which pushes the switch to the
            // row's end.
            Text("Show Cantonese characters", color = Ink, modifier = Modifier.weight(1f))
            // The switch is controlled: it shows only the showCantoneseCharacters parameter, so a
            // tap has no visible effect until the caller passes back the changed value.
            Switch(
                checked = showCantoneseCharacters,
                onCheckedChange = onShowCantoneseCharactersChange,
                colors = SwitchDefaults.colors(checkedTrackColor = Accent)
            )
        }
        HorizontalDivider(color = Line)
        Text("Account", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Ink)
        OutlinedButton(onClick = onChangePassword, modifier = Modifier.fillMaxWidth()) {
            Text("Change password", color = Ink)
        }
        HorizontalDivider(color = Line)
        Text("Offline chapters", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Ink)
        // The label is shown exactly as passed in; this screen does not build or format it.
        Text(cacheStatsLabel, color = Muted)
        // onReset runs straight from the tap, with no confirmation step on this screen.
        OutlinedButton(onClick = onReset, modifier = Modifier.fillMaxWidth()) {
            Text("Clear local cache", color = Ink)
        }
    }
}
