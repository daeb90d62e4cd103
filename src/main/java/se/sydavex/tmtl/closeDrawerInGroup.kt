/*
 * Suspends the calling coroutine until the supplied drawer state has fully closed.
 */
package se.sydavex.tmtl

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerInGroup(drawerState: DrawerState) {
    drawerState.close()
}
