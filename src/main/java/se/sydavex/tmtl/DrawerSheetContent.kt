/*
 * Supplies the drawer's menu actions to DrawerContent, along with the app state. Every navigation
 * action launches drawerState.close() in drawerScope. Without waiting for the close to finish, it
 * then switches the view model's tab or updates the feedback dialog state that the caller holds.
 * The workspace toggle does its work first and closes the drawer after. Logout only calls the view
 * model and leaves the drawer as it is.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.NavTab

/**
 * Implements the composable ColumnScope lambda type, so an instance can stand where drawer sheet
 * content is expected; the receiver scope is never used.
 */
internal class DrawerSheetContent(
    private val appState: AppState,
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val feedbackChapterId: MutableState<Long?>,
    private val feedbackCardId: MutableState<Long?>,
    private val feedbackCardLabel: MutableState<String?>,
    private val feedbackOpen: MutableState<Boolean>,
    private val viewModel: TmtlViewModel,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(modalDrawerSheet: ColumnScope) {
        // Each callback is remembered under the objects it captures, so DrawerContent gets the
        // same instance until one of them changes.
        val onFeedback: () -> Unit = remember(
            drawerScope, drawerState, feedbackChapterId, feedbackCardId, feedbackCardLabel, feedbackOpen,
        ) {
            // Closes the drawer and opens a general feedback dialog with no chapter or card attached.
            {
                // close() suspends until its animation ends, so it runs in the launched coroutine
                // while the assignments below take effect at once.
                drawerScope.launch {
                    drawerState.close()
                }
                // All three are cleared before feedbackOpen is set, so the dialog never opens with
                // a chapter or card left over from an earlier feedback request.
                feedbackChapterId.value = null
                feedbackCardId.value = null
                feedbackCardLabel.value = null
                feedbackOpen.value = true
            }
        }
        val onCards: () -> Unit = remember(drawerScope, drawerState, viewModel) {
            {
                drawerScope.launch {
                    drawerState.close()
                }
                viewModel.selectTab(NavTab.CARDS)
            }
        }
        val onGuide: () -> Unit = remember(drawerScope, drawerState, viewModel) {
            {
                drawerScope.launch {
                    drawerState.close()
                }
                viewModel.selectTab(NavTab.GUIDE)
            }
        }
        val onFeedbackInbox: () -> Unit = remember(drawerScope, drawerState, viewModel) {
            {
                drawerScope.launch {
                    drawerState.close()
                }
                viewModel.selectTab(NavTab.FEEDBACK)
            }
        }
        val onSettings: () -> Unit = remember(drawerScope, drawerState, viewModel) {
            {
                drawerScope.launch {
                    drawerState.close()
                }
                viewModel.selectTab(NavTab.SETTINGS)
            }
        }
        val onToggleWorkspace: () -> Unit = remember(viewModel, drawerScope, drawerState) {
            {
                viewModel.toggleWorkspace()
                drawerScope.launch { drawerState.close() }
            }
        }
        // This action does not close the drawer, and the bound reference is rebuilt only when
        // viewModel changes.
        val onLogout: () -> Unit = remember(viewModel) {
            viewModel::logout
        }
        // Arguments are positional: general feedback, cards, guide, feedback tab, settings,
        // workspace, logout. Swapping them rewires the menu.
        DrawerContent(
            appState,
            onFeedback,
            onCards,
            onGuide,
            onFeedbackInbox,
            onSettings,
            onToggleWorkspace,
            onLogout,
        )
    }
}
