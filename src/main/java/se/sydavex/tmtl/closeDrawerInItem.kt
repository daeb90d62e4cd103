/*
 * Private suspend helper that closes the drawer, returning once closing completes.
 */
package se.sydavex.tmtl

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerInItem(drawerState: DrawerState) {
    drawerState.close()
}
