/*
 * Exercises three settings flows, each opened from the drawer. Toggling Cantonese characters
 * changes both the card list and the user's flag in the test store. Opening a guided chapter fills
 * the offline cache, and clearing it brings the summary back to zero. Changing the password needs
 * a matching confirmation, then signs the learner out so the new password must be used.
 */
package se.sydavex.tmtl

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 19: settings: Cantonese characters shown or hidden, the local cache's size and clearing it, the password changed. */
class SettingsTest : AppTest(account = "learner@tmtl.example") {
    /**
     * A getter, so every read looks the user up in the store again and sees what the app has just
     * written.
     */
    private val learner get() = store.user("learner@tmtl.example")

    private fun openFromDrawer(item: String) {
        openDrawer()
        tap(item)
    }

    @Test
    fun hideAndShowCantoneseCharacters() {
        shows("good morning")
        openFromDrawer("Cards")
        shows("你好")
        openFromDrawer("Settings")
        // The screen's only toggleable node is the characters switch; onNode fails if more than
        // one node matches.
        compose.onNode(isToggleable()).performClick()
        waitFor { !learner.showCantoneseCharacters }
        shows("Display settings saved.")
        openFromDrawer("Cards")
        shows("hello")
        gone("你好")
        openFromDrawer("Settings")
        compose.onNode(isToggleable()).performClick()
        waitFor { learner.showCantoneseCharacters }
        openFromDrawer("Cards")
        shows("你好")
    }

    @Test
    fun localCacheSizeAndClearingIt() {
        // Opening a guided chapter keeps its session for offline use.
        tap("Chapters")
        tap("Ordering at a café")
        tap("Study")
        tap("Guided study")
        shows("Start")
        tap("Back to chapters")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openFromDrawer("Settings")
        shows("Offline chapters")
        // The summary may first read all zeros, so the wait passes only once a line containing "
        // steps · " shows other counts.
        compose.waitUntil(TIMEOUT_MS) {
            compose.onAllNodes(hasText(" steps · ", substring = true) and !hasText("0 steps · 0 resources · 0 B"), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        tap("Clear local cache")
        shows("Local Guided Study cache cleared.")
        shows("0 steps · 0 resources · 0 B")
    }

    @Test
    fun changePasswordSignsOutAndTheNewOneSignsIn() {
        shows("good morning")
        openFromDrawer("Settings")
        tap("Change password")
        type("Current password", "learner-pass-1")
        type("New password", "tea-time-42")
        type("Confirm new password", "tea-time-24")
        // A mismatching confirmation cannot be saved.
        compose.onNode(hasText("Save password") and hasClickAction()).assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Confirm new password")).performTextReplacement("tea-time-42")
        tap("Save password")
        shows("Password changed. Sign in again with your new password.")
        assertEquals("tea-time-42", learner.password)
        // Signing in with the new password and reaching the account's home shows that the change
        // was stored and that the old session ended.
        signIn("learner@tmtl.example", "tea-time-42")
        shows("Lena Learner")
    }
}
