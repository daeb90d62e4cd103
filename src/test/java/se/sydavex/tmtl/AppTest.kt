package se.sydavex.tmtl

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.sydavex.tmtl.data.SecureTokenStore
import se.sydavex.tmtl.stubs.DeviceStandIns
import se.sydavex.tmtl.stubs.StandInServer
import se.sydavex.tmtl.stubs.StandInStore

/**
 * Starts the app the way a user does: the stand-in server and the device stand-ins first, then
 * MainActivity. With an [account], that user's token is stored first, as after an earlier sign-in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(private val account: String? = null) {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            StandInServer.start()
            DeviceStandIns.install()
            account?.let { email ->
                val token = "signed-in-${store.user(email).id}"
                store.tokens[token] = store.user(email).id
                SecureTokenStore(ApplicationProvider.getApplicationContext()).put(token)
            }
        }

        override fun after() = StandInServer.stop()
    }).around(compose)

    val store: StandInStore get() = StandInServer.store

    /** Waits until [text] shows (a part of a longer text with [substring]) and returns its node. */
    fun shows(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(TIMEOUT_MS) {
            compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring), useUnmergedTree = true)[0]
    }

    /** Waits until [condition] holds, letting the app's main thread run in between. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(TIMEOUT_MS) { compose.waitForIdle(); condition() }

    /** Taps the first enabled node [matcher] finds, scrolled into view first where it sits in a scrolling list. */
    fun tap(matcher: SemanticsMatcher) {
        val button = matcher and hasClickAction() and isEnabled()
        compose.waitUntil(TIMEOUT_MS) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(button)[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    fun tap(text: String, substring: Boolean = false) = tap(hasText(text, substring))

    fun tapIcon(description: String) = tap(hasContentDescription(description))

    /** Waits until [text] shows nowhere. */
    fun gone(text: String) = compose.waitUntil(TIMEOUT_MS) {
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        shows(label)
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    }

    fun signIn(email: String, password: String) {
        type("Email", email)
        type("Password", password)
        tap("Sign in")
    }

    companion object {
        const val TIMEOUT_MS = 20_000L
    }
}
