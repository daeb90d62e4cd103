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
 * Drawer sheet body. It builds one remembered callback per drawer action and passes them all to
 * DrawerContent.
 */
internal class AuthenticatedApp5Content(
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
        val state = appState
        val drawerScope2 = drawerScope
        val drawerState2 = drawerState
        val feedbackChapterId2 = feedbackChapterId
        val feedbackCardId2 = feedbackCardId
        val feedbackCardLabel2 = feedbackCardLabel
        val feedbackOpen2 = feedbackOpen
        // Each callback is remembered under the objects it captures, so DrawerContent gets the
        // same instance until one of them changes.
        val function02: () -> Unit = remember(
            drawerScope2, drawerState2, feedbackChapterId2, feedbackCardId2, feedbackCardLabel2, feedbackOpen2,
        ) {
            // Closes the drawer and opens a general feedback dialog with no chapter or card attached.
            {
                drawerScope2.launch {
                    // launch returns at once, so the state writes below land before the drawer
                    // finishes closing.
                    drawerState2.close()
                }
                feedbackChapterId2.value = null
                feedbackCardId2.value = null
                feedbackCardLabel2.value = null
                feedbackOpen2.value = true
            }
        }
        val viewModel2 = viewModel
        // Same keys as above. The tab switches immediately while the close runs on drawerScope.
        val function03: () -> Unit = remember(drawerScope2, drawerState2, viewModel2) {
            {
                drawerScope2.launch {
                    drawerState2.close()
                }
                viewModel2.selectTab(NavTab.CARDS)
            }
        }
        val viewModel3 = viewModel
        val function04: () -> Unit = remember(drawerScope2, drawerState2, viewModel3) {
            {
                drawerScope2.launch {
                    drawerState2.close()
                }
                viewModel3.selectTab(NavTab.GUIDE)
            }
        }
        val viewModel4 = viewModel
        val function05: () -> Unit = remember(drawerScope2, drawerState2, viewModel4) {
            {
                drawerScope2.launch {
                    drawerState2.close()
                }
                viewModel4.selectTab(NavTab.FEEDBACK)
            }
        }
        val viewModel5 = viewModel
        val function06: () -> Unit = remember(drawerScope2, drawerState2, viewModel5) {
            {
                drawerScope2.launch {
                    drawerState2.close()
                }
                viewModel5.selectTab(NavTab.SETTINGS)
            }
        }
        val viewModel6 = viewModel
        val drawerScope3 = drawerScope
        val drawerState3 = drawerState
        val function07: () -> Unit = remember(viewModel6, drawerScope3, drawerState3) {
            // Here the workspace toggles first, and only then is the drawer close launched.
            {
                viewModel6.toggleWorkspace()
                drawerScope3.launch { drawerState3.close() }
            }
        }
        val viewModel7 = viewModel
        // Logout does not touch the drawer, so only the view model instance keys this bound
        // reference.
        val function08: () -> Unit = remember(viewModel7) {
            viewModel7::logout
        }
        // Arguments are positional: general feedback, cards, guide, feedback tab, settings,
        // workspace, logout. Swapping them rewires the menu.
        DrawerContent(
            state,
            function02,
            function03,
            function04,
            function05,
            function06,
            function07,
            function08,
        )
    }
}
