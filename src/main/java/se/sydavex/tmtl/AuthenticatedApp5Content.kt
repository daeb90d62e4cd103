package se.sydavex.tmtl

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        modalDrawerSheet: ColumnScope,
        composer: Composer,
        i: Int
    ) {
        // When i and 0x11 equals 16, nothing changed, and if the composer is skipping the previous
        // output is kept. For example, i = 16 skips, but i = 17 gives 17 and recomposes.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // The trace starts only after the skip check, so an early return owes no matching
        // traceEventEnd.
        if (isTraceInProgress()) {
            traceEventStart(
                1729815602,
                i,
                -1,
                "se.sydavex.tmtl.AuthenticatedApp.<anonymous>.<anonymous> (MainActivity.kt:779)"
            )
        }
        val state = appState
        val drawerScope2 = drawerScope
        val drawerState2 = drawerState
        // Each callback keeps its own replace group so its remembered slot is read in the same
        // order on every pass. Reordering or dropping a group would misalign the slots.
        composer.startReplaceGroup(-892849189)
        // Uses or rather than || so every changed call runs, since each one consumes a slot.
        // Short-circuiting would shift later reads.
        val changed = composer.changedInstance(drawerScope2) or composer.changed(drawerState2) or
                composer.changed(feedbackChapterId) or composer.changed(feedbackCardId) or
                composer.changed(feedbackCardLabel) or composer.changed(feedbackOpen)
        val feedbackChapterId2 = feedbackChapterId
        val feedbackCardId2 = feedbackCardId
        val feedbackCardLabel2 = feedbackCardLabel
        val feedbackOpen2 = feedbackOpen
        var rememberedValue = composer.rememberedValue()
        // Empty means this slot has never been written. Otherwise the stored lambda is reused, so
        // DrawerContent gets the same instance until a captured object changes.
        if (changed || rememberedValue === Composer.Companion.Empty) {
            // Closes the drawer and opens a general feedback dialog with no chapter or card attached.
            val function0: Function0<*> = {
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
            composer.updateRememberedValue(function0)
            rememberedValue = function0
        }
        val function02 = rememberedValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-892839399)
        val changed2 =
            composer.changedInstance(drawerScope2) or composer.changed(drawerState2) or
                    composer.changedInstance(viewModel)
        val viewModel2 = viewModel
        var rememberedValue2: Any? = composer.rememberedValue()
        // Same keys as above. The tab switches immediately while the close runs on drawerScope.
        if (changed2 || rememberedValue2 === Composer.Companion.Empty) {
            val function02: () -> Unit = {
                drawerScope2.launch {
                    drawerState2.close()
                }
                viewModel2.selectTab(NavTab.CARDS)
            }
            composer.updateRememberedValue(function02)
            rememberedValue2 = function02
        }
        val function03 = rememberedValue2 as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-892833639)
        val changed3 =
            composer.changedInstance(drawerScope2) or composer.changed(drawerState2) or
                    composer.changedInstance(viewModel)
        val viewModel3 = viewModel
        var rememberedValue3: Any? = composer.rememberedValue()
        if (changed3 || rememberedValue3 === Composer.Companion.Empty) {
            val function04: () -> Unit = {
                drawerScope2.launch {
                    drawerState2.close()
                }
                viewModel3.selectTab(NavTab.GUIDE)
            }
            composer.updateRememberedValue(function04)
            rememberedValue3 = function04
        }
        val function04 = rememberedValue3 as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-892827620)
        val changed4 =
            composer.changedInstance(drawerScope2) or composer.changed(drawerState2) or
                    composer.changedInstance(viewModel)
        val viewModel4 = viewModel
        var rememberedValue4: Any? = composer.rememberedValue()
        if (changed4 || rememberedValue4 === Composer.Companion.Empty) {
            val function05: () -> Unit = {
                drawerScope2.launch {
                    drawerState2.close()
                }
                viewModel4.selectTab(NavTab.FEEDBACK)
            }
            composer.updateRememberedValue(function05)
            rememberedValue4 = function05
        }
        val function05 = rememberedValue4 as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-892821668)
        val changed5 =
            composer.changedInstance(drawerScope2) or composer.changed(drawerState2) or
                    composer.changedInstance(viewModel)
        val viewModel5 = viewModel
        var rememberedValue5: Any? = composer.rememberedValue()
        if (changed5 || rememberedValue5 === Composer.Companion.Empty) {
            val function06: () -> Unit = {
                drawerScope2.launch {
                    drawerState2.close()
                }
                viewModel5.selectTab(NavTab.SETTINGS)
            }
            composer.updateRememberedValue(function06)
            rememberedValue5 = function06
        }
        val function06 = rememberedValue5 as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-892815661)
        val changed6 =
            composer.changedInstance(viewModel) or composer.changedInstance(drawerScope2) or
                    composer.changed(drawerState2)
        val viewModel6 = viewModel
        val drawerScope3 = drawerScope
        val drawerState3 = drawerState
        var rememberedValue6: Any? = composer.rememberedValue()
        if (changed6 || rememberedValue6 === Composer.Companion.Empty) {
            // Here the workspace toggles first, and only then is the drawer close launched.
            val function07: () -> Unit = {
                viewModel6.toggleWorkspace()
                drawerScope3.launch { drawerState3.close() }
            }
            composer.updateRememberedValue(function07)
            rememberedValue6 = function07
        }
        val function07 = rememberedValue6 as () -> Unit
        composer.endReplaceGroup()
        val viewModel7 = viewModel
        composer.startReplaceGroup(-892810186)
        // Logout does not touch the drawer, so only the view model instance keys this bound
        // reference.
        val changedInstance = composer.changedInstance(viewModel7)
        var rememberedValue7: Any? = composer.rememberedValue()
        if (changedInstance || rememberedValue7 === Composer.Companion.Empty) {
            val callableReference =
                viewModel7::logout
            composer.updateRememberedValue(callableReference)
            rememberedValue7 = callableReference
        }
        val function08 = rememberedValue7 as () -> Unit
        composer.endReplaceGroup()
        // Arguments are positional: general feedback, cards, guide, feedback tab, settings,
        // workspace, logout. Swapping them rewires the menu. Passing 0 gives no changed bits, so
        // DrawerContent compares its arguments itself.
        DrawerContent(
            state,
            function02,
            function03,
            function04,
            function05,
            function06,
            function07,
            function08,
            composer,
            0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
