/*
 * Builds the navigation drawer's menu as a stateless composable: the header and items only read
 * AppState, and every tap goes to the matching callback, so the caller decides what each action
 * does and whether the drawer closes. The highlight follows state.selectedTab, and two items
 * appear only when the flags checked below allow them.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.NavTab

/**
 * The drawer's items under a header with the user's name and email. The feedback inbox is shown
 * only in admin mode, where selectTab accepts it, and the workspace switch only for users who may
 * switch modes.
 */
@Composable
fun DrawerContent(
    state: AppState,
    onFeedback: () -> Unit,
    onCards: () -> Unit,
    onGuide: () -> Unit,
    onFeedbackInbox: () -> Unit,
    onSettings: () -> Unit,
    onToggleWorkspace: () -> Unit,
    onLogout: () -> Unit
) {
    // A null user still draws the header, with both lines empty.
    val user = state.user
    Column(Modifier.padding(horizontal = 28.dp, vertical = 24.dp)) {
        Text(user?.name.orEmpty(), color = Ink, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(user?.email.orEmpty(), color = Muted, style = MaterialTheme.typography.bodyMedium)
    }
    HorizontalDivider(color = Line)
    DrawerItem("Send feedback", selected = false, onClick = onFeedback)
    // Only tab items compare against selectedTab; the feedback, workspace and sign-out items pass
    // false and are never highlighted.
    DrawerItem("Cards", selected = state.selectedTab == NavTab.CARDS, onClick = onCards)
    DrawerItem("Jyutping guide", selected = state.selectedTab == NavTab.GUIDE, onClick = onGuide)
    if (state.adminMode) {
        DrawerItem("Feedback inbox", selected = state.selectedTab == NavTab.FEEDBACK, onClick = onFeedbackInbox)
    }
    DrawerItem("Settings", selected = state.selectedTab == NavTab.SETTINGS, onClick = onSettings)
    // Comparing with true hides the switch both when the user is null and when the flag is false.
    if (user?.canSwitchModes == true) {
        // The label names the workspace the tap leads to, which is the opposite of the current
        // adminMode.
        DrawerItem(
            if (state.adminMode) "Switch to learner workspace" else "Switch to admin workspace",
            selected = false,
            onClick = onToggleWorkspace,
        )
    }
    // This divider sets sign out apart from the navigation items above it.
    HorizontalDivider(color = Line)
    DrawerItem("Sign out", selected = false, onClick = onLogout)
}

@Composable
private fun DrawerItem(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selected items get AccentSoft behind AccentDeep text; unselected ones keep Ink text on the
    // default container.
    NavigationDrawerItem(
        label = { Text(label) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = AccentSoft,
            selectedTextColor = AccentDeep,
            unselectedTextColor = Ink,
        ),
    )
}
