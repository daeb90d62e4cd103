/*
 * Closes the given drawer state, so callers must invoke it from a coroutine.
 */
package se.sydavex.tmtl

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerInRow(drawerState: DrawerState) {
    drawerState.close()
}
