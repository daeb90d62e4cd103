/*
 * Suspends until the drawer closes, and is visible only within this file.
 */
package se.sydavex.tmtl

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerInSection(drawerState: DrawerState) {
    drawerState.close()
}
