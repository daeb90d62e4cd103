/*
 * Holds the shared drawer opener and two navigation tests. A learner goes from the home screen to
 * Chapters, opens the Jyutping guide from the drawer, goes back home with the back action and then
 * reaches Cards. An admin switches to the learner workspace, where Recordings goes, dismisses the
 * notice and switches back.
 */
package se.sydavex.tmtl

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Test

/** Waits until nothing loads (the app ignores sign-out while it loads), then opens the drawer. */
internal fun AppTest.openDrawer() {
    // Only indeterminate progress bars match, so a determinate bar on screen does not hold up the
    // wait.
    compose.waitUntil(AppTest.TIMEOUT_MS) {
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate))
            .fetchSemanticsNodes().isEmpty()
    }
    compose.onNodeWithContentDescription("Menu").performClick()
}

class NavigationTest : AppTest(account = "learner@tmtl.example") {
    @Test
    fun tabsDrawerAndBack() {
        shows("Repetition", substring = true)
        tap("Chapters")
        shows("Greetings")

        openDrawer()
        tap("Jyutping guide")
        shows("Tone 1")
        // Back goes through the activity's dispatcher, as a system back press would.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shows("Repetition", substring = true)
        gone("Tone 1")

        openDrawer()
        tap("Cards")
        shows("Search cards")
    }
}

class AdminNavigationTest : AppTest(account = "admin@tmtl.example") {
    @Test
    fun workspaceSwitchAndMessageDismissed() {
        shows("Recordings")
        openDrawer()
        tap("Switch to learner workspace")
        shows("User workspace active.")
        gone("Recordings")
        tap("Close")
        gone("User workspace active.")

        openDrawer()
        tap("Switch to admin workspace")
        shows("Admin workspace active.")
        shows("Recordings")
    }
}
