/*
 * Renders the signed-in area of the app by picking one screen from the current AppState snapshot
 * and drawing it inside the given padding. A single when block checks the branches in a fixed
 * order, so an open card detail wins over every tab, and the specific chapter and study modes win
 * over their tab's default screen. Screen events go back to the view model, while dialog flags
 * such as feedback, password change and chapter reset are written into MutableState holders owned
 * by the caller. A translucent loading layer can be drawn on top of the chosen screen.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import se.sydavex.tmtl.model.AppState
import se.sydavex.tmtl.model.Card
import se.sydavex.tmtl.model.NavTab
import se.sydavex.tmtl.network.TmtlApi

/**
 * A callable object of composable type taking PaddingValues, so it can be passed wherever a
 * composable content lambda is expected; each recomposition reads the state passed in at
 * construction.
 */
internal class AuthenticatedAppContent(
    private val state: AppState,
    private val api: TmtlApi,
    private val viewModel: TmtlViewModel,
    private val feedbackCardIdState: MutableState<Long?>,
    private val feedbackCardLabelState: MutableState<String?>,
    private val feedbackChapterIdState: MutableState<Long?>,
    private val feedbackOpenState: MutableState<Boolean>,
    private val guidedInstructionsExpandedState: MutableState<Boolean>,
    private val resetGuidedChapterOpenState: MutableState<Boolean>,
    private val changePasswordOpenState: MutableState<Boolean>,
    private val chapterBrowserListState: LazyListState,
    private val chapterBrowserViewState: MutableState<Int>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(insets: PaddingValues) {
        Box(
            Modifier.fillMaxSize().padding(insets),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branches are tested top to bottom and only the first match renders, so the narrower
            // CHAPTERS branches must stay above the plain CHAPTERS branch.
            when {
                // Both detail values must be present, and this case ignores selectedTab, so a card
                // detail covers whatever tab is active.
                state.detailCard != null && state.detailStats != null -> {
                    val detailCard = state.detailCard
                    val detailStats = state.detailStats
                    val detailCommentTarget = state.detailCommentTarget
                    val detailTab = state.detailTab
                    // Keying remember on viewModel keeps the same function reference across
                    // recompositions, so the child screen is not handed a new callback each time.
                    val onTabChange = remember(viewModel) {
                        viewModel::setDetailTab
                    }
                    // The showCantoneseCharacters check is true when the user is null, the flag is
                    // null or the flag is true, so characters are shown unless the user turned
                    // them off. The issue callback records the card id and sourceText, clears any
                    // chapter id and then sets the open flag, so the feedback dialog is tied to a
                    // card rather than a chapter.
                    CardDetailScreen(
                        detailCard,
                        detailStats,
                        api,
                        viewModel,
                        detailCommentTarget,
                        false,
                        detailTab,
                        onTabChange,
                        state.user?.showCantoneseCharacters != false,
                        onCardIssue = remember(feedbackCardIdState, feedbackCardLabelState, feedbackChapterIdState, feedbackOpenState) { { card: Card -> feedbackCardIdState.value = card.id; feedbackCardLabelState.value = card.sourceText; feedbackChapterIdState.value = null; feedbackOpenState.value = true } },
                    )
                }

                // The player needs both the visible flag and a non-null chapterPlayer, so a hidden
                // but loaded player falls through to the branches below.
                state.selectedTab == NavTab.CHAPTERS && state.chapterPlayerVisible && state.chapterPlayer != null ->
                    GuidedChapterScreen(
                        state,
                        viewModel,
                        api,
                        onCollapse = remember(guidedInstructionsExpandedState) { { guidedInstructionsExpandedState.value = false } },
                        onResetChapter = remember(resetGuidedChapterOpenState) { { resetGuidedChapterOpenState.value = true } },
                    )

                state.selectedTab == NavTab.CHAPTERS && state.chapterPractice != null ->
                    StudyScreen(state, viewModel, api, false, onCardIssue = remember(feedbackCardIdState, feedbackCardLabelState, feedbackChapterIdState, feedbackOpenState) { { card: Card -> feedbackCardIdState.value = card.id; feedbackCardLabelState.value = card.sourceText; feedbackChapterIdState.value = null; feedbackOpenState.value = true } })

                state.selectedTab == NavTab.CHAPTERS && state.chapterConnectCards != null ->
                    ConnectScreen(state, viewModel, api)

                // On the STUDY tab without connect cards, no branch matches and the else branch
                // shows StudyScreen.
                state.selectedTab == NavTab.STUDY && state.connectCards != null ->
                    ConnectScreen(state, viewModel, api)

                state.selectedTab == NavTab.RECORDINGS ->
                    AdminRecordingsScreen(state, viewModel, api)

                state.selectedTab == NavTab.FEEDBACK ->
                    AdminFeedbackScreen(state, viewModel)

                state.selectedTab == NavTab.GUIDE ->
                    JyutpingGuideScreen()

                // The cache label adds cachedBytes and cachedAudioBytes before formatting them, so
                // 12 steps and 3 resources read as "12 steps · 3 resources · " followed by one
                // combined size.
                state.selectedTab == NavTab.SETTINGS ->
                    SettingsScreen(
                        state.user?.showCantoneseCharacters != false,
                        remember(viewModel) { viewModel::setShowCantoneseCharacters },
                        remember(changePasswordOpenState) { { changePasswordOpenState.value = true } },
                        cacheStatsLabel = "${state.cachedSteps} steps · ${state.cachedResources} resources · ${formatBytes(state.cachedBytes + state.cachedAudioBytes)}",
                        onReset = remember(viewModel) { viewModel::clearLocalCache },
                    )

                // Only reached when no chapter player, practice or connect session is active.
                state.selectedTab == NavTab.CHAPTERS ->
                    ChaptersScreen(state, viewModel, chapterBrowserListState, chapterBrowserViewState.value, onViewChange = remember(chapterBrowserViewState) { { view: Int -> chapterBrowserViewState.value = view } })

                state.selectedTab == NavTab.CARDS ->
                    CardsScreen(state, remember(viewModel) { viewModel::setCardQuery }, remember(viewModel) { viewModel::openCard }, onToggleStar = remember(viewModel) { ToggleStarFunction(viewModel) }, onCardIssue = remember(feedbackCardIdState, feedbackCardLabelState, feedbackChapterIdState, feedbackOpenState) { { card: Card -> feedbackCardIdState.value = card.id; feedbackCardLabelState.value = card.sourceText; feedbackChapterIdState.value = null; feedbackOpenState.value = true } })

                else ->
                    StudyScreen(state, viewModel, api, onCardIssue = remember(feedbackCardIdState, feedbackCardLabelState, feedbackChapterIdState, feedbackOpenState) { { card: Card -> feedbackCardIdState.value = card.id; feedbackCardLabelState.value = card.sourceText; feedbackChapterIdState.value = null; feedbackOpenState.value = true } })
            }

            // The layer is drawn after the when block inside the same Box, so it sits on top of
            // the screen. It is left out on the CHAPTERS tab, even when a card detail is open
            // there.
            if (state.loading && state.authenticated && state.selectedTab != NavTab.CHAPTERS) {
                // Paper at 0.78 alpha dims the screen underneath while leaving it faintly visible
                // behind the spinner.
                Box(Modifier.fillMaxSize().background(Paper.copy(alpha = 0.78f)), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(50.dp), color = Accent, strokeWidth = 4.dp)
                }
            }
        }
    }
}
