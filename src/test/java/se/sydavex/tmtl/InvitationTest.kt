/*
 * Drives the invitation flow through the UI and then checks the test store. An invitation arrives
 * either as a link in a VIEW intent or as text typed into the paste field, and reviewing it shows
 * the invited account. The account form then keeps Create account disabled until both passwords
 * match. Creating the account leads to the path chooser and marks the invitation accepted by the
 * new user; cancelling leaves every invitation unaccepted and creates no invited user.
 */
package se.sydavex.tmtl

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InvitationTest : AppTest() {
    /**
     * Two invitation tokens the test store knows, each reviewing to a different invited account.
     */
    private val firstToken = "3f9a6c2e8b1d4f7a0c5e9b2d6a8f1c3e7b0d4a9f2c6e8b1d5a7f0c3e9b2d6a4f"
    private val secondToken = "a7c1e5b9d3f7a1c5e9b3d7f1a5c9e3b7d1f5a9c3e7b1d5f9a3c7e1b5d9f3a7c1"

    @Test
    fun linkFromOutsideCreatesTheAccount() {
        // The link arrives as a new VIEW intent at the running (singleTask) activity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://tmtl.example/invite/$firstToken"))
        // The instrumentation calls onNewIntent on the live activity, so this covers a link opened
        // while the app is already running.
        compose.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link) }
        shows("new.learner@tmtl.example")

        type("Name", "Nora New")
        type("Password", "new-pass-1")
        type("Confirm password", "new-pass-2")
        shows("Passwords must match.")
        compose.onNode(hasText("Create account") and hasClickAction()).assertIsNotEnabled()
        // performTextReplacement swaps the whole confirmation text for the matching password,
        // which enables the button.
        compose.onNode(hasSetTextAction() and hasText("Confirm password")).performTextReplacement("new-pass-1")
        tap("Create account")

        shows("Choose your language path")
        val user = store.user("new.learner@tmtl.example")
        assertEquals("Nora New", user.name)
        // acceptedBy holds the new user's id, tying the invitation to the account it created.
        assertEquals(user.id, store.invitations.first { it.token == firstToken }.acceptedBy)
    }

    @Test
    fun pastedLinkOrCodeAnotherInvitationAndCancel() {
        tap("I have an invitation")
        // A link on a host other than the API host is refused with the paste hint, and no review
        // opens.
        type("Invitation link or code", "https://example.com/invite/$firstToken")
        tap("Review invitation")
        shows("Paste a valid TMTL invitation link or 64-character code.")

        type("Invitation link or code", secondToken)
        tap("Review invitation")
        shows("second.learner@tmtl.example")

        tap("Use a different invitation")
        type("Invitation link or code", "https://tmtl.example/invite/$firstToken")
        tap("Review invitation")
        shows("new.learner@tmtl.example")

        tap("Cancel")
        shows("I have an invitation")
        // Reviewing two invitations and cancelling must accept nothing and create no invited user.
        assertTrue(store.invitations.all { it.acceptedBy == null })
        assertNull(store.users.firstOrNull { it.email.endsWith(".learner@tmtl.example") })
    }
}
