/*
 * Captures the drawer state, coroutine scope, app state, view model, activity and micGranted
 * holder so the root drawer action can run later as a plain no-argument function.
 */
package se.sydavex.tmtl

import android.app.Activity
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import se.sydavex.tmtl.model.AppState

class AppRootDrawerAction(
    val drawerState: DrawerState,
    val scope: CoroutineScope,
    val appState: AppState,
    val model: TmtlViewModel,
    val context: Activity,
    val micGranted: MutableState<Boolean>
) : () -> Any? {
    /**
     * Each call forwards the captured values in constructor order and returns whatever
     * handleAppRootDrawerAction returns, unchanged.
     */
    override fun invoke(): Any? = handleAppRootDrawerAction(
        drawerState,
        scope,
        appState,
        model,
        context,
        micGranted
    )
}
