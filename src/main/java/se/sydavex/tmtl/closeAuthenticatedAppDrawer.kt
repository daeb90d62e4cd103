/*
 * Closes the given navigation drawer, suspending until its close animation completes.
 */
package se.sydavex.tmtl

import androidx.compose.material3.DrawerState

internal suspend fun closeAuthenticatedAppDrawer(drawerState: DrawerState) {
    drawerState.close()
}
