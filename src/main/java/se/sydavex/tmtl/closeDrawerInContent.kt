/*
 * File-private helper that suspends while the passed drawer animates closed.
 */
package se.sydavex.tmtl

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerInContent(drawerState: DrawerState) {
    drawerState.close()
}
